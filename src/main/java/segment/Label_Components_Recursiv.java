package segment;

import datatypes.Region;

import ij.ImagePlus;
import ij.gui.NewImage;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.Random;
import java.util.Vector;

public class Label_Components_Recursiv implements PlugInFilter {

	/**
	 * Shared static state: each regionSegmentation call overwrites it, so calls must not overlap.
	 * run() reads width and height only after regionSegmentation has set them.
	 */
	private static ImagePlus binImage;
	private static ImageProcessor binIP;
	
	private static ImagePlus labelImage;
	private static ImageProcessor labelIP;
    
    private static int width, height;
	
	
	/*
	 * just for showing the plugin in ImageJ
	 * 
	 * @see ij.plugin.filter.PlugInFilter#setup(java.lang.String, ij.ImagePlus)
	 */
	@Override
	public int setup(String arg, ImagePlus imp) {
		this.binImage = imp;
		this.binIP = binImage.getProcessor();
		return PlugInFilter.DOES_8G;
	}

	@Override
	public void run(ImageProcessor ip) {
		
		Vector<Region> regions = regionSegmentation(ip);
		
		ImagePlus regionImage = NewImage.createRGBImage("Label Image", this.width, this.height, 1, NewImage.FILL_BLACK);
		ImageProcessor regionIP = regionImage.getProcessor();
		
		for(int i=0; i<regions.size(); i++) {
			
			Region r = regions.elementAt(i);
			
			//Get a random colour for the actual region
			Random rand = new Random();
			int color = rand.nextInt();

			Vector<Point> points = r.getPoints();
			for(int j=0; j<points.size(); j++) {
				Point p = points.elementAt(j);
				regionIP.putPixel(p.x, p.y, color);
			}
				
		}
		
		regionImage.show();
	}
	
	
	/**
	 * Raster scan, so regions come back in order of their first pixel: top row first, then left to
	 * right. Any pixel value above 0 counts as foreground.
	 */
	public static Vector<Region> regionSegmentation(ImageProcessor proc) {
		
		binImage = null;
		binIP = proc;
		
		width = binIP.getWidth();
		height = binIP.getHeight();
		
		Vector<Region> regions = new Vector<Region>();
		
		labelImage = NewImage.createFloatImage("Label Image", width, height, 1, NewImage.FILL_BLACK);
		labelIP = labelImage.getProcessor();
		
		// The fill's recursion depth can reach a region's area, so the scan runs on a thread whose
		// stack holds a frame for every pixel of the image.
		Thread scan = new Thread(null, () -> {
			Region reg;
			int label=1;
			
			for(int y=0; y<height; y++){
				for(int x=0; x<width; x++){
					if(binIP.getPixel(x, y) > 0  && labelIP.getPixel(x, y)==0){
						reg = new Region();
						reg.addPixel(x, y);
						// The seed is labelled before recursing so the neighbour scan does not add it
						// again.
						labelIP.putPixel(x, y, label);
						labelRecursive(x, y, label, reg);
						label++;
						regions.addElement(reg);
					}
				}
			}
		}, "Label Components Recursiv", 256L*width*height);
		scan.start();
		while(scan.isAlive()) {
			try {
				scan.join();
			} catch(InterruptedException e) {
				// The scan cannot be stopped, so it is waited for until it ends.
			}
		}
		
		return regions;
	}
	
	
	
	/**
	 * 8-connected flood fill. Each newly labelled pixel adds one call frame, so the stack depth
	 * can reach the region's area; regionSegmentation sizes the scan thread's stack for that.
	 */
	private static void labelRecursive(int x, int y, int label, Region currentReg){

		//Do a 8-neighborhood check for relevant pixel
		for(int dy=-1; dy<=1; dy++){
			for(int dx=-1; dx<=1; dx++){
				if( x+dx >= 0 && x+dx < width && y+dy >= 0 && y+dy < height) {
					if( binIP.getPixel(x+dx, y+dy) > 0 && labelIP.getPixel(x+dx, y+dy)==0 ){
						currentReg.addPixel(x+dx, y+dy);
						labelIP.putPixel(x+dx, y+dy, label);
						labelRecursive(x+dx,y+dy, label, currentReg);
					}
				}
			}
		}

	}

}
