/*
 * Implements NOW, which takes no arguments and returns a new java.util.Date for the moment of
 * evaluation, so each call gives a fresh timestamp.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

import java.util.Date;

/**
 * Returns the current date and time.
 * 
 * NOW()
 * 
 */
public class NOW implements IFunction {
    @Override
    public Object Evalute(Object[] params, FunctionContext context)throws NotValueException 
    {
        // The Date is returned unconverted; Operators turns Date operands into serial numbers only
        // when they take part in arithmetic.
        return new Date();
    }

    @Override
    public String getName()
    { return "NOW"; 
    }

    @Override
    public enFunctionArgumentType getArgumentType(int idx)
    {
        return enFunctionArgumentType.Any;
    }

    @Override
    public boolean Validate(Object[] parameters)
    {
        return parameters.length == 0;
    }
	
}
