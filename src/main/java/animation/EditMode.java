/*
 * Six modes: MOVE, SHEER, two flips and two rotation directions.
 */
package animation;

/**
 * 鼠标在选中形状上的操作方式
 */
public enum EditMode {
	MOVE, SHEER, FLIP_UPDOWN, FLIP_LEFTRIGHT, ROTATE_COCKWISE, ROTATE_UNCOCKWISE;
}
