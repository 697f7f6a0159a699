/**
 * Objects that update, render to a Graphics, pause and resume.
 */
public interface Drawable
{
    public abstract void update();

    public abstract void render(javax.microedition.lcdui.Graphics painter);

    public abstract void pause();

    public abstract void resume();
}
