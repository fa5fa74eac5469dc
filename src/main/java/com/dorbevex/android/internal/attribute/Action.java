/*
 * Maps each attribute action to the text stored with it, where DELETE carries a null text.
 */
package com.dorbevex.android.internal.attribute;

enum Action {
    SET_ADD("ADD"), SET_REMOVE("REMOVE"), SET_EMPTY("DEL"), DELETE(null), NONE("none");
    String action;

    Action(String action){
        this.action = action;
    }

    /**
     * Null or empty text gives NONE, including DELETE's own null text. Matching ignores case, so
     * "add" gives SET_ADD, and any unmatched text returns null.
     */
    static Action fromString(String action){
        if(action == null || action.length()==0)
            return NONE;
        for(Action a : Action.values())
            if(action.equalsIgnoreCase(a.action))
                return a;
        return null;
    }

    public String getAction(){
        return this.action;
    }
}
