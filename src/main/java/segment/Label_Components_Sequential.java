package segment;

import datatypes.Region;

import ij.ImagePlus;
import ij.gui.NewImage;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;

public class Label_Components_Sequential implements PlugInFilter {

	private static ImagePlus binImage;
	private static ImageProcessor binIP;
	
	private static ImagePlus labelImage;
	private static ImageProcessor labelIP;
    
    private static int width, height;
	
	
    /**
     * Just for showing the plugin in ImageJ
     */
	@Override
	public int setup(String arg, ImagePlus imp) {
		this.binImage = imp;
		this.binIP = this.binImage.getProcessor();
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
	 * Method for labeling a binary image and giving back all connected regions
	 * 
	 * Parameters:
	 * @param binIP ImageProcessor with the image to label as byte img
	 * @return vector of regions
	 */
	public static Vector<Region> regionSegmentation(ImageProcessor binIP) {
		
		// Overwrites the static width, height and labelIP, so calls must not overlap.
		width = binIP.getWidth();
		height = binIP.getHeight();
		
		Vector<Region> regions = new Vector<Region>();
		
		labelImage = NewImage.createFloatImage("Label Image", width, height, 1, NewImage.FILL_BLACK);
		labelIP = labelImage.getProcessor();
		
		//Use a dynamic array (ArrayList) to save neighbor pixel - in contrast with a normal array, its size can be
		//changed after creation and so we don't waste memory.
		ArrayList<Integer> neighbors = new ArrayList<Integer>();
		
		
		int label=1;
		
		//Map and vector for storing all the detected collisions of different labels
		HashMap<Integer, Vector<Integer>> collisionsMap = new HashMap<Integer, Vector<Integer>>();  //Hashmap to store a vector of all label connected with labelA - labelA is used as key
		Vector<Integer> collisionsVec = new Vector<Integer>(); // Vector to store IDs of connected labels
		
		//Go over the whole image and assign all neigbor pixel with a existing label
		//If there are none give a new one to the actual pixel
		//If there are different labels in the neighborhood give the the label with the lowest number
		//and note the collisions for later use
		for(int y=0; y<height; y++){
			for(int x=0; x<width; x++){
				
				if(binIP.getPixel(x, y) > 0  && labelIP.getPixel(x, y)==0){
				
					
					//Check if the left, the upper left, the above and the upper right are already labeld
					//If so, get their label and save them in a dynamical array
					int l_w = getLabelSavely(x-1, y);
					// Together with W above, these are the only neighbours that precede (x,y) in
					// raster order, so only they can already carry a label.
					int l_nw = getLabelSavely(x-1, y-1);
					int l_n = getLabelSavely(x, y-1);
					int l_ne = getLabelSavely(x+1, y-1);
					
					//Write all labels in a dynamic array
					if( l_w > 0)
						neighbors.add(l_w);
					if( l_nw > 0)
						neighbors.add(l_nw);
					if( l_n > 0)
						neighbors.add(l_n);
					if( l_ne > 0)
						neighbors.add(l_ne);
					
					if(neighbors.isEmpty()) {
						//If there are no labeld pixel in the neighborhood, assign the actual pixel a new label
						labelIP.putPixel(x, y, label);
						label++;
					} else if(neighbors.size()==1) {
						//If there is just one unique label assign it to the actual pixel
						labelIP.putPixel(x, y, neighbors.get(0));
					} else {
						
						//Else: there is more than one label in the neighbourhood. So we assign it our label with
						// the lowest number. In addition we store a discrepancy
						int[] neighborlabels = new int[neighbors.size()];
						for(int i=0; i<neighbors.size(); i++) {
							neighborlabels[i] = neighbors.get(i);
						}
						
						// Sorting puts the smallest label first. The list can hold one label
						// several times, for example when W and N are both 3.
						Arrays.sort(neighborlabels);
						
						//Assigning the pixel to the label with the lowest ID
						labelIP.putPixel(x, y, neighborlabels[0]);
						
						

						for(int i=1; i<neighbors.size(); i++) {
							

							// Equal labels are skipped, so a pixel whose neighbours all share one
							// label records no collision.
							if(neighborlabels[i] != neighborlabels[0]) {
								// Collisions are keyed by the smallest label only, and each larger
								// partner is stored once.
								if(collisionsMap.containsKey(neighborlabels[0])) {
									//A collision with our label already exists - so only add other label
									collisionsVec = collisionsMap.get(neighborlabels[0]);
									if(!collisionsVec.contains(neighborlabels[i])) {
										collisionsVec.add(neighborlabels[i]);
										collisionsMap.put(neighborlabels[0], collisionsVec);
									}
								} else {
									//No previous collision with our label exists - so add it to our map
									collisionsVec = new Vector<Integer>();
									collisionsVec.add(neighborlabels[i]);
									collisionsMap.put(neighborlabels[0], collisionsVec);
								}
							} 
						}
					} //End else
					
					
					neighbors.clear();
				}
			}
		}
		
		//Now we have a label image, that may has discrepancies
		//In the next steps, these discrepancies are resolved, by
		//mapping pixel with different labels to the same label
		//Every point from collision array is an equivalence relation
		//-> connected labels of a region have some symmetric and transitiv 
		// relationship
		
		Vector<TreeSet<Integer>> equiSetVec = new Vector<TreeSet<Integer>>(); //This array contains the found equivalence classes
		TreeSet<Integer> equiSet = new TreeSet<Integer>(); //temporary Set for holding actual equivalence class
		
		//Initialize all existing label in their own set
		for(int l=1; l<label; l++) {
			// Labels run from 1 to label-1, and each one starts in its own singleton set.
			equiSet = new TreeSet<Integer>();
			equiSet.add(l);
			equiSetVec.add(equiSet);
			
		}
		
		// Union pass: for each stored pair, the sets holding l_A and l_B are found by linear
		// search and merged into the set at idx_A. The set at idx_B is replaced by an empty set
		// rather than removed, so indices stay valid. For example, pairs 2–5 and 5–7 give {2,5,7}.
		TreeSet<Integer> setA = new TreeSet<Integer>();
		TreeSet<Integer> setB = new TreeSet<Integer>();
		boolean found_A, found_B;
		int idx_A=0, idx_B=0;
		int l_A, l_B;

		//Iterate over the collision map and combine the relevant sets
		for(l_A=1; l_A < label; l_A++) {
			if(collisionsMap.containsKey(l_A)) {
				collisionsVec = collisionsMap.get(l_A);
				for(int c=0; c<collisionsVec.size(); c++) {
					l_B = collisionsVec.get(c);
					found_A=false;
					found_B=false;
					for(int i=0; i<equiSetVec.size(); i++) {
						
						if(found_A && found_B) {
							break;
						}
						
						equiSet = equiSetVec.get(i);
						
						
						//Check if current set contains the 
						//two distinct labels l_A (smaller label)
						//and l_B (bigger label)
						if(equiSet.contains(l_A)) {
							setA = equiSet;
							idx_A = i;
							found_A=true;
						}
						if(equiSet.contains(l_B)) {
							setB = equiSet;
							idx_B = i;
							found_B = true;
						}
						
					}
					//If both collision labels were found in two distinct sets - combine them
					//and empty the set at idx_B
					if(found_A && found_B) {
						if(idx_A != idx_B) {
							setA.addAll(setB);
							equiSetVec.set(idx_B, new TreeSet<Integer>());
							equiSetVec.set(idx_A, setA);
						}
					}
				
				}
			} //If collisions were stored for label = l_A
		} //For all labels... 
		
		collisionsVec.clear();
		collisionsMap.clear();
		
		
		
		//Get the sets as equivalence classes and assign each original label
		//the same representative in the label image
		int labelMapping[] = new int[label-1];
		// One slot per assigned label, with label n at index n-1; with no foreground the array is
		// empty. Each set's smallest element is its representative, so 2, 5 and 7 all map to 2.
		// Empty sets left by merging have size 0 and map nothing.
		for(int i=0; i < equiSetVec.size(); i++) {
			equiSet = equiSetVec.get(i);
			if(equiSet.size() != 1) {
				Iterator<Integer> eqSetIter = equiSet.iterator();
				while(eqSetIter.hasNext()) {
					labelMapping[eqSetIter.next()-1] = equiSet.first();   //We need to subtract 1 here, as label 0 is ignored and
																		  //Label 1 has array index 0, ...
				}
			}
			else {
				labelMapping[equiSet.first()-1] = equiSet.first();
			}
		}
		
		
		equiSet.clear(); //Clearing to save memory
		equiSetVec.clear();
		
		
		//And finally extract the regions
		
		HashMap<Integer, Region> rmap = new HashMap<Integer, Region>();
		Vector<Integer> remaining_labels = new Vector<Integer>();
		Region act_region;
		
		for(int y=0; y<height; y++){
			for(int x=0; x<width; x++){
				// label is reused here and no longer holds the next free label.
				label = labelIP.getPixel(x, y);
				if(label!=0) {
					int real_label = labelMapping[label-1];
					if(rmap.containsKey(real_label)) {
						act_region = rmap.get(real_label);
						act_region.addPixel(x, y);
					} else {
						act_region = new Region();
						act_region.addPixel(x, y);
						rmap.put(real_label, act_region);
						// remaining_labels keeps the first-seen raster order, because HashMap
						// iteration order is unspecified.
						remaining_labels.add(real_label);
					}
				}
			}
		}
		
		for(int i=0; i<remaining_labels.size(); i++) {
			regions.add(rmap.get(remaining_labels.get(i)));
		}
		
		rmap.clear();
		remaining_labels.clear();
		
		return regions;
	}
	
	/**
	 * Just a method for checking, if we are at the image border.
	 * If so, 0 is returned instead of reading outside of the image
	 * 
	 * @param x
	 * @param y
	 * @return the label at (x,y) or 0 outside of the image
	 */
	private static int getLabelSavely(int x, int y){
		
		// Outside the image counts as unlabeled, the same as background.
		if(x<0 || x >=width || y < 0 || y >= height)
			return 0;
		else
			return labelIP.getPixel(x, y);
	}
	
	

}
