/*
 * Ten kinds of canvas change, from text edits to rotation.
 */
package animation;

/**
 * 画布上一次修改的种类
 */
public enum ChangeType {
	TEXT, INIT, DELETE, COMPOSE, FILL, STROKE, PATH_MOVE, SIZE, FLIP, ROTATE;
}
