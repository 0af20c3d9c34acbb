/*
 * The screen that update tasks and install results report to; Actualizar implements it.
 */
package app.update;

public interface UpdateScreen {
}
