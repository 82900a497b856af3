/**
 * Bounding box class
 */
public class Rect {
	
	public int left, top, right, bottom;
	
	public Rect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	
	public void set(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	
	/**
	 * Checks if this Rect overlaps another Rect
	 */
	public boolean intersects(Rect r) {
		// Comparisons are strict, so rects that only share an edge do not overlap, e.g. right 10
		// against left 10.
		if(	bottom > r.top && 
			top < r.bottom && 
			right > r.left &&
			left < r.right) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks if this Rect equals another Rect
	 */
	public boolean equalsRect(Rect r) {
		if(	top == r.top &&
			bottom == r.bottom &&
			right == r.right &&
			left == r.left) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Intersects this rect with another to find the bounding box of the overlap
	 */
	public Rect intersection(Rect r) {
		// Example: (0,0,10,10) with (5,5,20,20) gives (5,5,10,10). Disjoint rects give left >
		// right or top > bottom, so test intersects first when a valid box is needed.
		int x1 = Math.max(left,r.left);
		int y1 = Math.max(top,r.top);
		int x2 = Math.min(right,r.right);
		int y2 = Math.min(bottom,r.bottom);
		return new Rect(x1,y1,x2,y2);
	}
	
	/**
	 * Checks if another Rect lies wholly inside this Rect
	 */
	public boolean contains(Rect r) {
		return left <= r.left && top <= r.top && right >= r.right && bottom >= r.bottom;
	}

}
