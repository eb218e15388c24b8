/*
 * Describes one output control placed on a worksheet: a name, a control type fixed at construction
 * (table, embedded Base64 image, chart or image file) and the RangeArea it is bound to. The chart,
 * image, image path and Base64 data are set later through setters, and nothing here checks that
 * the payload set matches the type.
 */
package com.gallarel.Excel;

import com.gallarel.Excel.Chart.Chart;
import com.gallarel.Excel.Drawing.Image;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.script.IDisposable;

public class ControlRange implements IDisposable
{
    private WorkSheet mWorkSheet;
    public WorkSheet getWorkSheet() {
        return mWorkSheet;
    }

    private String mName;
    public String getName() {
        return mName;
    }
    
    private RangeArea mBindingRangeArea;
    public RangeArea getBindingRangeArea() {
        return mBindingRangeArea;
    }
    public ControlRange(WorkSheet ws, String name, enControlType type, RangeArea area)
    {
        mWorkSheet = ws;
        mName = name;
        mControlType = type;
        mBindingRangeArea = area;
    }

    public enum enControlType
    {
        Table, //Table 형태로 출력
        Base64Image, //이미지 형태로 바로 기재된 형태(xaml파일등에 출력 시 사용)
        Chart, //차트
        ImageFile //이미지화일 저장
    }

    private enControlType mControlType;
    public enControlType getControlType() {
        return mControlType;
    }
    
    private Chart mChart;
    public Chart getChart() {
        return mChart;
    }
    public void setChart(Chart c){
    	mChart = c;
    }

    private Image mImage;
    public Image getImage() {
        return mImage;
    }
    public void setImage(Image image){
    	mImage = image;
    }
    private String mImageFilePath;
    public String getImageFilePath(){ return mImageFilePath; }
    public void setImageFilePath(String path){
    	mImageFilePath = path;
    }
    private String mBase64ImageData;
    public String getBase64ImageData(){ return mBase64ImageData; }
    public void setBase64ImageData(String data){
    	mBase64ImageData = data;
    }
	/**
	 * Drops only the worksheet reference; the chart and image references are left in place.
	 */
	@Override
	public void Dispose() {
		mWorkSheet = null;
	}
}
