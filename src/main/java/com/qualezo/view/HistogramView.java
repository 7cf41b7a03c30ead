/*
 * Draws a six-bar chart on a white canvas: black arrowed axes, six vertical category captions
 * under the X axis, Y labels from SetInfo, and one coloured bar per category scaled by data. The
 * constructor fixes the geometry from the screen size, and SetInfo must be called before the first
 * draw. onDraw paints the axes before the bars, and drawAxis sets the shared Paint back to black
 * after the bars recolour it.
 */
package com.qualezo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

// 柱状图类
public class HistogramView extends View {  

    private Histogram bar;  
    private String[] YLables;  
    private float [] data;  
    private String [] XLables1={"A","B","C","D","潜","其"};
    private String [] XLables2={"类","类","类","类","在","他"};    
    private int[] colors={Color.GREEN,Color.MAGENTA,Color.BLUE,Color.GRAY,Color.CYAN,Color.LTGRAY};  
    private int Xpoint=40;  //坐标原点X值
    private int Ypoint=250;  //坐标原点Y值
    private int Xlength=260;  //X轴总长度
    private int Ylength=220;  //Y轴总长度
    private int Ymargin=40;
    private int Xmargin;
    private Paint paint;  

    /**
     * On a 1080×1920 screen: Xlength 980, Ylength 640, Ypoint 690, Ymargin 124 and Xmargin 140, so
     * seven slots fit the X axis for six bars. The context must be an Activity.
     */
    public HistogramView(Context context) {  
        super(context);   
        DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeigh =dm.heightPixels;
        Xlength = screenWidth-100;
        Ylength =screenHeigh/3;
        Xpoint = 70;
        Ypoint = Ylength+50;
        Ymargin = (Ylength -20)/5;
        Xmargin = Xlength/7;
        bar =new Histogram(Xmargin/2,Ypoint);
        paint =new Paint();  
        paint.setAntiAlias(true);  		
    }  
	public void SetInfo(String[] YCoor,float[] YData) {
		this.YLables = YCoor;  
		this.data = YData;
		
	}
    //绘画坐标轴  
    public void drawAxis(Canvas canvas){  
    	paint.setColor(android.graphics.Color.BLACK);  
        paint.setStrokeWidth(2);  
        canvas.drawLine(Xpoint,Ypoint, Xpoint+Xlength, Ypoint, paint); 
        canvas.drawLine(Xpoint+Xlength,Ypoint, Xpoint+Xlength-3, Ypoint-6, paint);
        canvas.drawLine(Xpoint+Xlength,Ypoint, Xpoint+Xlength-3, Ypoint+6, paint);
        //绘制Y坐标轴  
        canvas.drawLine(Xpoint,Ypoint, Xpoint, Ypoint-Ylength, paint);
        canvas.drawLine(Xpoint,Ypoint-Ylength, Xpoint+6, Ypoint-Ylength+3, paint);
        canvas.drawLine(Xpoint,Ypoint-Ylength, Xpoint-6, Ypoint-Ylength+3, paint);
        canvas.drawText("个数（个）",  5, Ypoint-Ylength-10, paint);
        
        // Labels start 3/28 of the axis in, less 5 px, which is 70+105-5 = 170 on the example
        // screen; each column then moves Xmargin right.
        int LablesX = Xpoint+Xlength*3/28-5; //每个类型坐标的X值
        int LablesY = Ypoint+10;  
        for(int i=0;i<XLables1.length;i++){  
        	// Each column stacks four characters 15 px apart, and the single letters in the first
        	// four columns are nudged 2 px right.
        	if(i<4){
        		canvas.drawText(XLables1[i], LablesX+2, LablesY+5, paint);
        	}else{
        		canvas.drawText(XLables1[i], LablesX, LablesY+5, paint);
        	}
        	canvas.drawText(XLables2[i], LablesX, LablesY+20, paint);  
        	canvas.drawText("客", LablesX, LablesY+35, paint);  
        	canvas.drawText("户", LablesX, LablesY+50, paint);  
            LablesX=LablesX+Xmargin;  
        }  

        for(int j=0;j<YLables.length;j++){  
            // Right-aligns Y labels at about 8 px per character. The first sits 10 px below the X
            // axis and each next one Ymargin higher.
            canvas.drawText(YLables[j], Xpoint-(YLables[j].length()* 8), LablesY, paint);  
            LablesY=LablesY-Ymargin;  
        }  
    } 

    //绘制柱状图  
    public void drawHistogram(Canvas canvas){  
        int temp_screen=Xpoint;  
        for(int i=0;i<6;i++){  
            paint.setColor(colors[i]);  
            // Height is data[i] in Y-label steps, so a value of 2 gives 2×Ymargin px. Both data
            // and colors need at least six entries.
            bar.setHeight(data[i]*Ymargin);
            if(i==0){  
            // The first bar sits half a slot right of the Y axis.
            bar.setX(Xmargin/2+temp_screen);  
            }else{  
                // Each bar after the first is placed Xmargin past the position read back from bar.
                bar.setX(Xmargin+temp_screen);  
            }  
            bar.drawSelf(canvas,paint);  
            temp_screen=bar.getX();  
        }  
    }

    //画板  
    @Override  
    public void onDraw(Canvas canvas) {  
        canvas.drawColor(Color.WHITE);  
        drawAxis(canvas);  
        drawHistogram(canvas);  
    }  

}
