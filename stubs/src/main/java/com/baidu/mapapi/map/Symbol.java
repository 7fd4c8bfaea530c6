// Stand-in for the Baidu map SDK's Symbol: the colour and style a Graphic is drawn with.
package com.baidu.mapapi.map;

public class Symbol {
	Color color;
	boolean fill;
	int width;

	public class Color {
		public int red;
		public int green;
		public int blue;
		public int alpha;

		int argb() {
			return android.graphics.Color.argb(alpha, red, green, blue);
		}
	}

	/** status 1 fills the shape, 0 draws its outline lineWidth wide. */
	public void setSurface(Color color, int status, int lineWidth) {
		this.color = color;
		fill = status == 1;
		width = lineWidth;
	}

	public void setLineSymbol(Color color, int lineWidth) {
		this.color = color;
		fill = false;
		width = lineWidth;
	}
}
