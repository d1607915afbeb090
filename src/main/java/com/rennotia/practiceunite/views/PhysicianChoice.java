/*
 * Wraps one choice: each constructor fills just one of the BoardPost, the Comment or the flag,
 * leaving the others null or false.
 */
package com.rennotia.practiceunite.views;

import com.rennotia.practiceunite.model.BoardPost;
import com.rennotia.practiceunite.model.Comment;

public class PhysicianChoice
{
    public BoardPost physician = null;
    public Comment item = null;
    public boolean flag = false;

    public PhysicianChoice(BoardPost physician) {
        this.physician = physician;
    }

    public PhysicianChoice(boolean proceed)
    {
        this.flag = proceed;
    }

    public PhysicianChoice(Comment item)
    {
        this.item = item;
    }
}
