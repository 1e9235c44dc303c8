package datatypes;

import java.awt.Point;
import java.util.Vector;

/**
 * Class to represent a 2-dimensional region of pixels in a digital image.
 * The Region itself consists of a vector (list) of points, which can be accessed by the "getPoints" method.
 * Single points are added by the "addPixel" method, which also updates the area and the center of mass.
 *
 */
public class Region {
	
	/**Region is represented by a vector of points (x,y) comprising the area of the region*/
	Vector<Point> points = new Vector<Point>();
	
	/**Sum of the x coordinates, used for the center of mass - x component*/
	float com_x = 0.0f;
	
	/**Sum of the y coordinates, used for the center of mass - y component*/
	float com_y = 0.0f;
	
	/**Area of the region in pixels*/
	int area = 0;
	
	
	public Region(){
	}
	
	/**
	 * Returns the live vector, so points added through it do not update area or the coordinate
	 * sums.
	 */
	public Vector<Point> getPoints(){
		return this.points;
	}
	
	public int getArea(){
		return this.area;
	}
	
	/**
	 * With area 0 this divides 0 by 0 and yields NaN; the y getter behaves the same.
	 */
	public float getCenterOfMass_X(){
		return this.com_x / this.area;
	}
	
	public float getCenterOfMass_Y(){
		return this.com_y / this.area;
	}
	
	/**
	 * No duplicate check: adding a pixel twice counts it twice in area and in both sums.
	 */
	public void addPixel(int x, int y){
		this.area++;
		this.com_x += x;
		this.com_y += y;
		points.addElement(new Point(x,y));
	}
}
