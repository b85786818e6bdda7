/*
 * The two end points of a segment that an anchor can mark.
 */
package anchor;

/**
 * 线段的两个端点
 */
public enum AnchorType {
	START, END;
}
