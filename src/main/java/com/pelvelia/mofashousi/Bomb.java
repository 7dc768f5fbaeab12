/*
 * Animates cleared blocks shrinking away. add records a position and an image index. Each paint
 * call draws that bitmap inset by translating on every side, then grows the inset by 2 pixels.
 * move drops points whose inset exceeds half the bitmap width. Drawing is clipped to the width by
 * height area given at construction.
 */
package com.pelvelia.mofashousi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Vector;

public class Bomb {
	class Point{ 
		int x,y;
		int translating;
		int type;//块的类型
		Point(int x,int y,int type)
		{
			this.x=x;
			this.y=y;
			this.type=type;
		}
		
	}
	
	Vector<Point> vector=new Vector<Point>();
	Bitmap bitmap[];
	int width;
	int height;
	public Bomb(Bitmap blocks[],int w,int h)
	{
		this.bitmap=blocks;
		this.width=w;
		this.height=h;
		
	}

	public void add(int x,int y,int type)
	{
		vector.addElement(new Point(x,y,type));
		
	}
	

	public void move() {
		for(int i=0;i<vector.size();i++){
			// For a 40-pixel bitmap a point is dropped once translating passes 20, which takes 11
			// paint calls.
			if(vector.get(i).translating>bitmap[vector.get(i).type].getWidth()/2){
				vector.remove(i);//将已消失的元素直接从矢量中删除
			}		
		}
		vector.trimToSize();//删除已消失的元素在内存操作上的空间
	}
	
	
	public void paint(Canvas canvas, Paint paint) {
		canvas.save();
		canvas.clipRect( 0, 0, width,height );
		for(int i=0;i<vector.size();i++)
		{
			canvas.drawBitmap(bitmap[vector.get(i).type],
					null,
					new Rect(vector.get(i).x+vector.get(i).translating,
							vector.get(i).y+vector.get(i).translating,
							vector.get(i).x+bitmap[vector.get(i).type].getWidth()-vector.get(i).translating,
							vector.get(i).y+bitmap[vector.get(i).type].getHeight()-vector.get(i).translating),
							paint);
			vector.get(i).translating+=2;

	}
		canvas.restore();
	}
	

}
