package JJpolt2.Advance;

import JJpolt2.Element.GeomElement;

/**
 * What a click on a GeomElement does.
 */
public abstract class JJAction {

    public abstract void act(JJMouseAdapter jjma, GeomElement ge);
}
