/*
 * Supplies fixed step sequences for five order types from a single lazily created instance. The
 * constructor fills all five lists once; getSteps then returns one of them by type number, falling
 * back to the first sequence for any other number. Every sequence starts at OrderStep(0, 0),
 * numbers its first arguments consecutively from 0 and ends with a second argument of 10.
 */
package com.bralevex.app.order_v2;

import com.bralevex.app.webservice.order_v2.OrderStep;

import java.util.ArrayList;
import java.util.List;

public class OrderStepProvider {

    private static OrderStepProvider instance;
    private List<OrderStep> standardSteps;
    private List<OrderStep> designSteps;
    private List<OrderStep> printSteps;
    private List<OrderStep> shipSteps;
    private List<OrderStep> reviewSteps;

    /**
     * The lists differ in which second values they include; for example, the design sequence uses
     * 9 and 8 where the standard one uses 2 and 4.
     */
    private OrderStepProvider(){
        standardSteps = new ArrayList<>();
        designSteps = new ArrayList<>();
        printSteps = new ArrayList<>();
        shipSteps = new ArrayList<>();
        reviewSteps = new ArrayList<>();

        standardSteps.add(new OrderStep(0, 0));
        standardSteps.add(new OrderStep(1, 1));
        standardSteps.add(new OrderStep(2, 2));
        standardSteps.add(new OrderStep(3, 3));
        standardSteps.add(new OrderStep(4, 4));
        standardSteps.add(new OrderStep(5, 5));
        standardSteps.add(new OrderStep(6, 6));
        standardSteps.add(new OrderStep(7, 7));
        standardSteps.add(new OrderStep(8, 10));

        designSteps.add(new OrderStep(0, 0));
        designSteps.add(new OrderStep(1, 1));
        designSteps.add(new OrderStep(2, 9));
        designSteps.add(new OrderStep(3, 3));
        designSteps.add(new OrderStep(4, 8));
        designSteps.add(new OrderStep(5, 5));
        designSteps.add(new OrderStep(6, 6));
        designSteps.add(new OrderStep(7, 7));
        designSteps.add(new OrderStep(8, 10));

        printSteps.add(new OrderStep(0, 0));
        printSteps.add(new OrderStep(1, 1));
        printSteps.add(new OrderStep(2, 4));
        printSteps.add(new OrderStep(3, 5));
        printSteps.add(new OrderStep(4, 6));
        printSteps.add(new OrderStep(5, 7));
        printSteps.add(new OrderStep(6, 10));

        shipSteps.add(new OrderStep(0, 0));
        shipSteps.add(new OrderStep(1, 1));
        shipSteps.add(new OrderStep(2, 5));
        shipSteps.add(new OrderStep(3, 6));
        shipSteps.add(new OrderStep(4, 7));
        shipSteps.add(new OrderStep(5, 10));

        reviewSteps.add(new OrderStep(0, 0));
        reviewSteps.add(new OrderStep(1, 4));
        reviewSteps.add(new OrderStep(2, 6));
        reviewSteps.add(new OrderStep(3, 7));
        reviewSteps.add(new OrderStep(4, 10));
    }

    /**
     * Checks instance again inside the class lock so that two first calls racing each other build
     * only one provider; once it is built, calls skip the lock.
     */
    public static OrderStepProvider getInstance(){
        if(instance == null){
            synchronized (OrderStepProvider.class){
                if(instance == null){
                    instance = new OrderStepProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the stored list itself, not a copy, so a change made by one caller is seen by all
     * later callers. Type 1 and any unlisted value, such as 0 or 6, give the nine standard steps;
     * 2 gives nine, 3 seven, 4 six and 5 five.
     */
    public List<OrderStep> getSteps(int type){
        switch (type){
            case 1:
                return standardSteps;
            case 2:
                return designSteps;
            case 3:
                return printSteps;
            case 4:
                return shipSteps;
            case 5:
                return reviewSteps;
            default:
                return standardSteps;
        }
    }
}
