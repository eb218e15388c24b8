/*
 * Holds a color as an eight-digit ARGB hex string together with its alpha, red, green and blue
 * integers. The string constructor reads "#RGB", "#RRGGBB", "#AARRGGBB" or "rgba(r,g,b,a)",
 * normalizes the value to upper-case ARGB and derives the integers. Input it cannot read leaves
 * the string empty, which IsEmpty reports.
 */
package com.gallarel.Excel.Style;

import com.gallarel.Data.Utility;

public class Color {
	public int Red;
	public int Green;
	public int Blue;
	public int Alpah;
	private String mRgbColor;
	
	public Color() {
		
	}
	
	/**
	 * Alpha is a fraction scaled to 0-255, so (255, 128, 0, 1.0) stores "ffff8000" in lower-case
	 * digits.
	 */
	public Color(int pRed, int pGreen, int pBlue, double pAlpha)
    {
        mRgbColor = String.format("%02x", (int)(pAlpha * 0xFF));
        mRgbColor += String.format("%02x%02x%02x", pRed, pGreen, pBlue);
        Red = pRed;
        Green = pGreen;
        Blue = pBlue;
        Alpah = (int)(pAlpha * 0xFF);
    }
	
	public Color(String pRgba){
		if(!Utility.IsNullOrEmpty(pRgba)){
			if(pRgba.startsWith("#"))
				pRgba = pRgba.substring(1);
			mRgbColor = "";
			// For "rgba(255,0,0,0.5)" the alpha is (int)(255*0.5) = 127, which gives "7fff0000",
			// upper-cased below. Each part is zero-padded to two digits.
			if(pRgba.toLowerCase().indexOf("rgba(") >= 0){
				String[] colors = pRgba.toLowerCase().replace("rgba", "").replace("(", "").replace(")", "").split(",");
				if(colors.length == 4){
					int alpha = (int)(255 * Utility.ToDouble(colors[3], 1.0));
					mRgbColor = "";
					String tmp = Integer.toString(alpha,16);
					if(tmp.length() == 1){
						mRgbColor += "0" + tmp;
					}else{
						mRgbColor += tmp;
					}
					tmp = Integer.toString(Utility.ToInteger(colors[0],0),16);
					if(tmp.length() == 1)
						mRgbColor += "0" + tmp;
					else
						mRgbColor += tmp;
					tmp = Integer.toString(Utility.ToInteger(colors[1],0),16);
					if(tmp.length() == 1)
						mRgbColor += "0" + tmp;
					else
						mRgbColor += tmp;
					tmp = Integer.toString(Utility.ToInteger(colors[2],0),16);
					if(tmp.length() == 1)
						mRgbColor += "0" + tmp;
					else
						mRgbColor += tmp;
				}
			}else if(pRgba.length() == 3){
				// Each short-form digit is doubled under full alpha, so "3a7" becomes "FF33AA77".
				// Other lengths, such as five digits, leave the string empty.
				mRgbColor = "FF"+pRgba.charAt(0)+pRgba.charAt(0)+pRgba.charAt(1)+pRgba.charAt(1)+pRgba.charAt(2)+pRgba.charAt(2);
			}
			if(pRgba.length() == 6){
				mRgbColor = "FF" + pRgba;
			}else if(pRgba.length() == 8){
				mRgbColor = pRgba;
			}
			mRgbColor = mRgbColor.toUpperCase();
		}else{
			mRgbColor = pRgba;
		}
		
		setColorPart();
	}
	
	/**
	 * Parse failures are swallowed, and the integer parts keep their earlier values.
	 */
	private void setColorPart(){
		try{
			if(mRgbColor!=null&&mRgbColor.length() > 0){
				Alpah = Integer.parseInt(mRgbColor.substring(0,2),16);
				Red = Integer.parseInt(mRgbColor.substring(2,4),16);
				Green = Integer.parseInt(mRgbColor.substring(4,6),16);
				Blue = Integer.parseInt(mRgbColor.substring(6,8),16);
			}
		}catch(Exception ex){
			
		}
	}
	
	 public boolean IsTransparent() {
        return Alpah == 0;
     }

     /**
      * Adds "#" and keeps the alpha; toString omits the "#", and toHex6String drops the alpha
      * pair.
      */
     public String ToString() {
    	 return IsEmpty() ? "" : "#" + mRgbColor;
     }
     
     private void setRgbColor(String pColor){
    	 mRgbColor = pColor;
     }
     
     public Color Clone(){
    	 Color col = new Color();
    	 col.Red = Red;
    	 col.Green = Green;
    	 col.Blue = Blue;
    	 col.Alpah = Alpah;
    	 col.setRgbColor(mRgbColor);
    	 return col;
     }
     
     public boolean IsEmpty(){
    	 return Utility.IsNullOrEmpty(mRgbColor);
     }
     
     @Override
     public String toString(){
    	 return IsEmpty() ? "" : mRgbColor;
     }
     
     public String toHex6String(){
    	 return IsEmpty() ? "" : mRgbColor.substring(2);
     }
}
