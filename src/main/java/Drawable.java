/**
 * Implementers must supply all four methods; the interface gives no default behaviour.
 */
public interface Drawable
{
    public abstract void update();

    public abstract void render(com.a.a.d.h painter);

    public abstract void pause();

    public abstract void resume();
}
