/*
 * Bundles five DpalArgs references in public fields that callers read and assign directly.
 */
package org.qualetec.libprimer3;

import org.qualetec.dpal.DpalArgs;

/**
 * Dpal arguments holder for dynamic programming alignment.
 */
public class DpalArgHolder {
    public DpalArgs local;
    public DpalArgs end;
    public DpalArgs localEnd;
    public DpalArgs localAmbig;
    public DpalArgs localEndAmbig;
    
    public DpalArgHolder() {
        this.local = null;
        this.end = null;
        this.localEnd = null;
        this.localAmbig = null;
        this.localEndAmbig = null;
    }
    
    /**
     * The no-argument constructor leaves all five fields null. This one stores the given
     * references as they are, so later changes to those objects show through the holder.
     */
    public DpalArgHolder(DpalArgs local, DpalArgs end, DpalArgs localEnd, 
                        DpalArgs localAmbig, DpalArgs localEndAmbig) {
        this.local = local;
        this.end = end;
        this.localEnd = localEnd;
        this.localAmbig = localAmbig;
        this.localEndAmbig = localEndAmbig;
    }
}
