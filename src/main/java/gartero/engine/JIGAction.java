package gartero.engine;

/**
 * What a click on an element does; registered with JIGSubPanel.addAction.
 */
public abstract class JIGAction {

    public abstract void run(JIGElement curEle);
}
