/*
 * Holds one choosable value of a product option. copyData copies all four fields from another
 * value and returns this, so it can follow a constructor call.
 */
package com.milavia.lrshop.Records;

import java.io.Serializable;

public class OptionValueRecord implements Serializable {
	private static final long serialVersionUID = 1003L;
	
	public int Id = -1;
	public String optionNameStr = "?";
	public int optionTypeId = -1;
	public int optionId = -1;
	
	public OptionValueRecord() {
	}

	public OptionValueRecord copyData(OptionValueRecord source) {
		this.Id = source.Id;
		this.optionNameStr = source.optionNameStr;
		this.optionTypeId = source.optionTypeId;
		this.optionId = source.optionId;
		
		return this;
	}
}
