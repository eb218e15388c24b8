/*
 * Turns action names into concrete Action subclasses and links sibling lists so that execution can
 * walk them.
 */
package com.gallarel.execution.action;

import java.util.ArrayList;

public class ActionFactory {

	public static Action getAction(String name)
	{
		if("IF".equals(name))
		{
			return new IFAction();
		}else if("SQL".equals(name))
		{
			return new SQLExecuteAction();
		}else if("Table".equals(name))
		{
			return new TableExecuteAction();
		}else if("ThrowException".equals(name))
		{
			return new ThrowExceptionAction();
		}else
		{
			// Unknown names, null included, give null, which the deserializers skip.
			return null;
		}
	}
	/**
	 * Links are reset before they are set, so a rerun over a reordered list leaves no stale links.
	 * The recursion gives each nested list its own chain, with the owning action as parent.
	 */
	public static void MakeActionLinkedList(ArrayList<Action> actions,Action parent)
	{
		if(actions==null||actions.size()==0)return;
		int len=actions.size();
		Action action;
		for(int i=0;i<len;i++)
		{
			action=actions.get(i);
			action.setPreAction(null);
			action.setNextAction(null);
			action.setParentAction(parent);
			if(i>0)
			{
				action.setPreAction(actions.get(i-1));
			}
			if((i+1)<len)
			{
				action.setNextAction(actions.get(i+1));
			}
			if(action.HasChildrens())
			{
				MakeActionLinkedList(action.Childrens,action);
			}
			
		}
	}
}
