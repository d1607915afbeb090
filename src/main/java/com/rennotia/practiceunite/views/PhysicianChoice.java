package com.rennotia.practiceunite.views;

import com.rennotia.practiceunite.model.ChoiceItem;
import com.rennotia.practiceunite.model.PhysicianEntry;

/**
 * Each constructor sets one field only. The other two stay null or false, so callers must check
 * which one is set.
 */
public class PhysicianChoice
{
    public PhysicianEntry physician = null;
    public ChoiceItem item = null;
    public boolean flag = false;

    public PhysicianChoice(PhysicianEntry physician) {
        this.physician = physician;
    }

    public PhysicianChoice(boolean proceed)
    {
        this.flag = proceed;
    }

    public PhysicianChoice(ChoiceItem item)
    {
        this.item = item;
    }
}
