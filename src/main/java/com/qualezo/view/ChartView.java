/*
 * Draws a chart on a white canvas from the labels and coordinate arrays given to SetInfo: arrowed
 * axes, axis labels, then red dots, in a layout chosen by flag. Flag 2 gives 11 X steps and 5 Y
 * steps and joins the dots into a polyline. Flag 4 draws a 2×2 quadrant grid with A–D captions and
 * leaves the dots unjoined. The constructor fixes the axis geometry from the screen size, and the
 * getters expose it so callers can express data as pixel coordinates.
 */
package com.qualezo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.DisplayMetrics;
import android.view.View;

//ChartView类继承了View类，用于绘制基本的线图  
public class ChartView extends View {
  
	private int[] XData;//存放横坐标数组  
	private double[] YData;//存放纵坐标数组 
	private String[] XLabels;
	private String[] YLabels;
	private int Xpoint = 40;//表示X轴开始端点的X坐标
	private int Ypoint = 200;//表示Y轴开始端点的Y坐标
	private int LabelsXPoint;//坐标标签的X坐标
	private int LabelsYPoint;//坐标标签的Y坐标
	private int XLength = 270;//X轴长度
	private int YLength = 170;//Y轴长度
	private int Xmargin;//X轴坐标间隔长度
	private int Ymargin;//Y轴坐标间隔长度
	private Paint paint;
	private int flag;
	private String  Yunit;
	public ChartView(Context context) {
		super(context);
		
	}  
    /**
     * X spans the screen width minus 100 px and Y a third of its height, with the origin 70 px in
     * and 50 px below the Y axis top. The context must be an Activity or the cast throws.
     */
    public ChartView(Context context,int t) {  
        super(context);  
        DisplayMetrics dm = new DisplayMetrics();  
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeigh =dm.heightPixels;
        XLength = screenWidth-100;
        YLength =screenHeigh/3;
        Xpoint = 70;
        Ypoint = YLength+50;
        flag = t;
        // On a 1080×1920 screen XLength is 980 and YLength 640, so flag 2 gives Xmargin 970/11 =
        // 88 and Ymargin 620/5 = 124, and flag 4 gives 470 and 310. Other flags leave both at 0.
        switch(flag){
        case 2:{
        	Xmargin = (XLength-10)/11;
        	Ymargin = (YLength-20)/5;
        break;
        }
        case 4:{
        	Xmargin = (XLength-40)/2;
        	Ymargin = (YLength - 20)/2;
        break;
        }
        }
        
    }
    /**
     * Keeps the array references as passed; must run before the first draw, since drawAxis and
     * drawPoints read their lengths.
     */
    public void SetInfo(String[] XLabels1 ,String[] YLabels1, int[] XCoor,double[] YCoor,
			String YUnit) {
		this.XLabels=XLabels1;
		this.YLabels = YLabels1;  
		this.XData = XCoor;
		this.YData = YCoor;
		this.Yunit=YUnit;
		
	}  
	
    /**
     * drawAxis has to run first because it creates the Paint that drawPoints reuses.
     */
    public void onDraw(Canvas canvas) {  
        canvas.drawColor(Color.WHITE);  
        //调用drawAxis()绘制坐标轴的方法  
        drawAxis(canvas);  
        //调用drawPoints()绘制数据点的方法  
        drawPoints(canvas);  
    }
    //drawAxis()绘制坐标轴  
    //参数canvas表示绘制时使用的画板  
    public void drawAxis(Canvas canvas){  
  
        //创建画笔  
    	paint = new Paint();  
        //打开抗锯齿  
        paint.setAntiAlias(true);  
        //设置画笔颜色  
        paint.setColor(android.graphics.Color.BLACK);  
        //设置画笔宽度为2px  
        paint.setStrokeWidth(2);  
        //绘制X坐标轴  
        canvas.drawLine(Xpoint,Ypoint, Xpoint+XLength, Ypoint, paint); 
        canvas.drawLine(Xpoint+XLength,Ypoint, Xpoint+XLength-3, Ypoint-6, paint);
        canvas.drawLine(Xpoint+XLength,Ypoint, Xpoint+XLength-3, Ypoint+6, paint);
        //绘制Y坐标轴  
        canvas.drawLine(Xpoint,Ypoint, Xpoint, Ypoint-YLength, paint);
        canvas.drawLine(Xpoint,Ypoint-YLength, Xpoint+6, Ypoint-YLength+3, paint);
        canvas.drawLine(Xpoint,Ypoint-YLength, Xpoint-6, Ypoint-YLength+3, paint);
        //绘制X轴和Y轴坐标标签 
        LabelsXPoint = Xpoint-5;
        // The first Y label sits one step above the X axis, shifted 5 px down, and each following
        // one is Ymargin higher.
        LabelsYPoint = Ypoint-Ymargin+5;
        for(int i = 0 ; i < XLabels.length ; i ++){
        	//设置坐标标签的字体大小
        	paint.setTextSize(10);
        	canvas.drawText(XLabels[i], LabelsXPoint, Ypoint+20, paint);
        	LabelsXPoint+=Xmargin;
        	
        }
        for(int j = 0;j<YLabels.length;j++){
        	// Right-aligns each Y label against the axis, estimating 6 px per character.
        	canvas.drawText(YLabels[j], Xpoint-(YLabels[j].length()* 6), LabelsYPoint, paint);
        	LabelsYPoint-=Ymargin;
        }

        if(flag == 2){
            canvas.drawText("总金额（"+Yunit+"）",  5, Ypoint-YLength-10, paint);
        }else{
        	paint.setStrokeWidth(0.5f);
        	canvas.drawText("金额（"+Yunit+"）",  5, Ypoint-YLength-10, paint);
        	
        	canvas.drawText("订单数（笔）", XLength-10, Ypoint+30, paint);
        	canvas.drawText("A", 220, 95, paint);
        	canvas.drawText("B", 220, 165, paint);
        	canvas.drawText("C", 100, 95, paint);
        	canvas.drawText("D", 100, 165, paint);
            
            // The two solid lines close a box two steps wide and high; the two dashed lines below
            // split it into four cells.
            canvas.drawLine(Xpoint+Xmargin*2, Ypoint, Xpoint+Xmargin*2, Ypoint-2*Ymargin, paint);
        	canvas.drawLine(Xpoint, Ypoint-Ymargin*2, Xpoint+Xmargin*2, Ypoint-Ymargin*2, paint);
        	PathEffect effects = new DashPathEffect(new float[]{5,5,5,5},1);
            paint.setPathEffect(effects);
            canvas.drawLine(Xpoint+Xmargin, Ypoint, Xpoint+Xmargin, Ypoint-Ymargin*2, paint);
            canvas.drawLine(Xpoint, Ypoint-Ymargin, Xpoint+2*Xmargin, Ypoint-Ymargin, paint);
        }
        
    }  
    public int getXmargin(){
    	return Xmargin;
    }
    public int getYmargin(){
    	return Ymargin;
    }
    public int getXpoint(){
    	return Xpoint;
    }
    public int getYpoint(){
    	return Ypoint;
    }
    
    //drawPoints()绘制各数据点  
    //参数canvas表示绘制时使用的画板  
    public void drawPoints(Canvas canvas){  
  
        //这里表示画点  
    	int[][] highPoints=new int[XData.length][2];  
        // Y values are truncated to whole pixels. Both arrays are used as canvas coordinates
        // without scaling, so YData must be at least as long as XData.
        for(int i=0;i< XData.length;i++){  
        	highPoints[i][0]=XData[i];  
        	highPoints[i][1]=(int) YData[i];  
        }
        paint.setColor(Color.RED);  
        for(int i=0;i<XData.length;i++){
        	canvas.drawCircle(highPoints[i][0], highPoints[i][1], 3, paint);
        }
        if(flag==2){
        drawHighLines(canvas, highPoints);    
        }
    }  
    
    //将各数据点连成折线  
    //参数canvas表示绘制时使用的画板  
      public void drawHighLines(Canvas canvas,int[][]highPoints){       
        // Four floats per segment for drawLines. Slots 0–1 hold point 0, and iteration i writes
        // point i into slots 4i+2 to 4i+5. Segment k therefore runs from point k-1 to point k, and
        // segment 0 goes from point 0 to itself. The 11 fixed iterations reach slot 45, so 12
        // points (48 slots) fill the array exactly.
        float[] linesPoints=new float[highPoints.length*4];  
        linesPoints[0]=highPoints[0][0];  
        linesPoints[1]=highPoints[0][1];  
        linesPoints[linesPoints.length-2]=highPoints[highPoints.length-1][0];  
        linesPoints[linesPoints.length-1]=highPoints[highPoints.length-1][1]; 
        int n=2;  
        for(int i=0;i<11;i++){  
            for(int i1=0;i1<highPoints[i].length;i1++){  
            	linesPoints[n]=highPoints[i][i1];  
            	n+=2;  
            	linesPoints[n]=highPoints[i][i1];  
            	n--;  
            }  
            n=n+2;  
        }  
        //设置画笔的划痕为null,不启用点划合成器  
        paint.setPathEffect(null);  
        canvas.drawLines(linesPoints, paint);  
    }  
}
