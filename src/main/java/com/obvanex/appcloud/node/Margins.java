/*
 * Mutable holder for four float margins (top, right, left, bottom), each 0 until set; the
 * accessors read and write the matching field with no checks or unit conversion.
 */
package com.obvanex.appcloud.node;

public final class Margins {
	
    private float top;
    private float right;
    private float left;
    private float bottom;
    
    public final float getTop() {
        return this.top;
    }
   
    public final void setTop(final float top) {
        this.top = top;
    }

    public final float getRight() {
        return this.right;
    }
    
    public final void setRight(final float right) {
        this.right = right;
    }

    public final float getLeft() {
        return this.left;
    }

    public final void setLeft(final float left) {
        this.left = left;
    }

    public final float getBottom() {
        return this.bottom;
    }

    public final void setBottom(final float bottom) {
        this.bottom = bottom;
    }
}
