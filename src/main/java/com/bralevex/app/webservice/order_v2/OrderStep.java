/*
 * Pairs a step number with a position in the shared name table, so the two indexes can differ.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

@Keep
public class OrderStep {

	public static String[] mStepsName = {"创建订单", "接单","设计制版", "生产", "染整", "质检",
			"包装", "发货", "上色", "设计开模", "已完成"};

	public int mStepIdx;
	public int mNameidx;

	public OrderStep(int step, int idx) {
		mNameidx = idx;
		mStepIdx = step;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when mNameidx is outside 0 to 10.
	 */
	public String getStepName() {
		return mStepsName[mNameidx];
	}

	public int getStepIdx() {
		return mStepIdx;
	}

}
