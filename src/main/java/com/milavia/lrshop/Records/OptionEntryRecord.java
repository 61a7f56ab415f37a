/*
 * Holds one product option with its possible values and the state of the user's pick. copyData
 * deep-copies the value list so the two records can be edited separately.
 */
package com.milavia.lrshop.Records;

import java.io.Serializable;
import java.util.ArrayList;

public class OptionEntryRecord implements Serializable {
	private static final long serialVersionUID = 1004L;
	
	public int Id = -1;
	public int optionId = -1;
	public String optionTitleStr = "?";
	public ArrayList<OptionValueRecord> optionValueList = new ArrayList<OptionValueRecord>();
	/**
	 * Index into optionValueList. ProductRecord.hasAllOptionsSelected treats a negative index, or
	 * optionsAlreadySet still false, as no choice made.
	 */
	public int optionSelectedIndex = 0;
	public boolean optionsAlreadySet = false;
	
	public OptionEntryRecord() {
	}

	public OptionEntryRecord copyData(OptionEntryRecord source) {
		this.Id = source.Id;
		this.optionId = source.optionId;
		this.optionTitleStr = source.optionTitleStr;
		
		this.optionValueList = new ArrayList<OptionValueRecord>();
		for (OptionValueRecord aOption : source.optionValueList) {
			OptionValueRecord newOption = new OptionValueRecord();

			newOption.copyData(aOption);
			this.optionValueList.add(newOption);
		}
		
		this.optionSelectedIndex = source.optionSelectedIndex;
		this.optionsAlreadySet = source.optionsAlreadySet;
		
		return this;
	}
}
