/*
 * Renders every slide of a presentation file to an image file using Aspose.Slides. The constructor
 * applies a license from the classpath. convert then opens the file, writes one scaled thumbnail
 * per slide into a folder, and disposes the presentation even when a write fails.
 */
package com.gallarel.ppt.aspose;

import com.aspose.slides.ISlide;
import com.aspose.slides.ISlideCollection;
import com.aspose.slides.License;
import com.aspose.slides.Presentation;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.io.FileSystemHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ConvertPptToImg {
    //licence
    //-----------------------------------------------------------------------------
    public ConvertPptToImg() {
        try{
            // A missing resource or rejected license is only logged, so construction does not fail
            // because of it.
            InputStream is  = this.getClass().getResourceAsStream("/com/gallarel/aspose/Aspose.Slides.lic");
            License license =  new License();
            license.setLicense(is);
        }catch(Exception ex){
            LogManager.WriteLog("ConvertPptToImg() : "+ex.getMessage());
        }
    }
    //-----------------------------------------------------------------------------
    // 변환
    //-----------------------------------------------------------------------------
    public int convert(String pptPath, String savePath, float fRate, String imgExt) throws IOException {
        int convCnt;
        try {
            FileSystemHelper.CreateFolder(savePath,false);
            Presentation pres = new Presentation(pptPath);
            try {

            ISlideCollection col = pres.getSlides();
            convCnt = col.size();

            for (int i = 0; i < convCnt; i++) {
                ISlide slide = col.get_Item(i);
                // fRate scales both width and height; 2 gives an image twice the slide size.
                BufferedImage image = slide.getThumbnail(fRate, fRate);
                // Files are numbered from 1: a three-slide deck with "png" yields slide_1.png to
                // slide_3.png.
                String imgPath = savePath + File.separator + "slide_" + (i + 1) + "." + imgExt;
                // ImageIO.write returns false when no writer exists for imgExt, and that case is
                // turned into an IOException.
                if (!ImageIO.write(image, imgExt,new File(imgPath))) {
                    throw new IOException("No image writer for format : " + imgExt);
                }
            }

            LogManager.WriteLog("ConvertPptToImg().convert path : "+savePath);
            LogManager.WriteLog("ConvertPptToImg().convert : converting END ==");
            return convCnt;
            } finally {
                pres.dispose();
            }
        }catch (IOException io){
            // Only IOExceptions are logged before being rethrown; other exceptions pass through
            // unlogged.
            LogManager.WriteLog("ConvertPptToImg().convert : "+io.getMessage());
            throw io;
        }
    }

    public static void main(String[] args) throws IOException {
        ConvertPptToImg convertPptToImg = new ConvertPptToImg();

        int slideCnt = convertPptToImg.convert("D:/test/test.pptx","D:/test/pptExpoprt/",2f,"png");
        System.out.println("slideCnt : "+slideCnt);
    }

}
