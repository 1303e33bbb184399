package com.lorsatia.transform;

import com.lorsatia.api.CategorizedException;
import com.lorsatia.api.ComparisonListener;

/** 
 * @exclude
 */
class FlaggingErrorHandler implements ComparisonListener {
    
    private boolean fatalSeen = false;
    
    public void onWarning(CategorizedException cce) throws CategorizedException {
        // warnings are ignored
    }
    
    public void onError(CategorizedException cce) throws CategorizedException {
        throw cce; // any error should be thrown.
    }
    
    public void onFatalError(CategorizedException cce) throws CategorizedException {
        fatalSeen = true;
        throw cce; // any fatal error should be thrown.
    }

    public boolean hasFatalError() { return fatalSeen; }
    
}
