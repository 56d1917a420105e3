/*
 * Describes one configurable health-check step: which kind of schema or data check it is, and
 * whether it scans, acts or blocks. SubTaskType maps each kind to a numeric ID. Its static sets
 * limit which kinds accept skip-table and action-whitelist settings. The category map for excess
 * and scan-with-action issues is empty until populateIssueVSTypeMap runs, so it must be filled
 * before either category query is used.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBASubTask {
	
	private static Logger logger = Logger.getLogger("dbanalyzer");
	
	/**
	 * IDs are grouped in bands by object: tables from 1, columns from 21, foreign keys from 41,
	 * unique keys from 61, primary keys from 81, indexes from 101, and row scans from 121 to 161.
	 * Column-change checks start at 181.
	 */
	protected static enum SubTaskType {
		
		TABLE_MISSING_IN_TD(1),
		TABLE_MISSING_IN_DB(2),
		TABLE_STALE_IN_TD(3),
		TABLE_STALE_IN_DB(4),
			
		COLUMN_MISSING_IN_TD(21),
		COLUMN_MISSING_IN_DB(22),
		COLUMN_MAX_SIZE_MISMATCH_IN_TD(23),
		COLUMN_MAX_SIZE_MISMATCH_IN_DB(24),
		COLUMN_DATA_TYPE_MISMATCH_IN_TD(25),
		COLUMN_DATA_TYPE_MISMATCH_IN_DB(26),
		COLUMN_EXCESS_IN_TD(27),
		COLUMN_EXCESS_IN_DB(28),
		COLUMN_NOT_NULL_MISMATCH_IN_TD(29),
		COLUMN_NOT_NULL_MISMATCH_IN_DB(30),
		COLUMN_NULL_ROWS_IN_DB(31),
		
		FK_MISSING_IN_TD(41),
		FK_MISSING_IN_DB(42),
		FK_MISMATCH_IN_TD(43),
		FK_MISMATCH_IN_DB(44),
		FK_EXCESS_IN_TD(45),
		FK_EXCESS_IN_DB(46),
		
		UK_MISSING(61),
		UK_MISMATCH_IN_TD(62),
		UK_MISMATCH_IN_DB(63),
		UK_EXCESS_IN_TD(64),
		UK_EXCESS_IN_DB(65),
		UK_NAME_MISMATCH(66),
		
		PK_MISSING_IN_TD(81),
		PK_MISSING_IN_DB(82),
		PK_MISMATCH_IN_TD(83),
		PK_MISMATCH_IN_DB(84),
		PK_EXCESS_IN_TD(85),
		PK_EXCESS_IN_DB(86),
		
		INDEX_MISSING_IN_TD(101),
		INDEX_MISSING_IN_DB(102),
		INDEX_MISMATCH_IN_TD(103),
		INDEX_MISMATCH_IN_DB(104),
		INDEX_EXCESS_IN_TD(105),
		INDEX_EXCESS_IN_DB(106),
		
		FIND_DUPLICATE_ROWS(121),
		
		FIND_ORPHANED_ROWS(141),
		
		FIND_TABLE_CORRUPTION(161),
		
		NOT_NULL_ADDED_COLUMN(181),
		UK_ADDED_COLUMN(182),
		MAX_SIZE_REDUCED_COLUMN(183),
		DATA_TYPE_MODIFIED_COLUMN(184),
		PK_CONSTRAINT_MODIFIED_COLUMN(185),
		UK_CONSTRAINT_MODIFIED_COLUMN(186);
		
		private int subTaskTypeID;
		
		private static Map<Integer, SubTaskType> lookup = new HashMap<Integer, SubTaskType>();
		/**
		 * Public and mutable, and filled only by populateIssueVSTypeMap. Calling that method again
		 * replaces both lists with new ones.
		 */
		public static Map<String, List<SubTaskType>> issueVSTypeMap = new HashMap<String, List<SubTaskType>>();

		private static Set<SubTaskType> skipTablesSupportedSet = new HashSet<SubTaskType>();
		private static Set<SubTaskType> actionWhiteListSupportedSet = new HashSet<SubTaskType>();

		static {
			// An enum's static block runs after all its constants are built, so values() is
			// complete here. If two constants shared an ID, for example both 23, the throw would
			// fail class initialization, and every later use of SubTaskType would fail too.
			for (SubTaskType subTaskType : SubTaskType.values()) {
				int subTaskTypeID = subTaskType.getSubTaskTypeID();
				if (lookup.containsKey(subTaskTypeID)) {
					logger.log(Level.SEVERE, "Same 'subTaskTypeID' cannot be configured for multiple 'SubTaskType'");
					throw new RuntimeException("Same 'subTaskTypeID' cannot be configured for multiple 'SubTaskType'");
				}
				lookup.put(subTaskTypeID, subTaskType);
			}
			// Only the six column-change kinds, 181 to 186, accept skip tables; setSkipTables
			// rejects every other kind.
			skipTablesSupportedSet.add(NOT_NULL_ADDED_COLUMN);
			skipTablesSupportedSet.add(UK_ADDED_COLUMN);
			skipTablesSupportedSet.add(MAX_SIZE_REDUCED_COLUMN);
			skipTablesSupportedSet.add(DATA_TYPE_MODIFIED_COLUMN);
			skipTablesSupportedSet.add(PK_CONSTRAINT_MODIFIED_COLUMN);
			skipTablesSupportedSet.add(UK_CONSTRAINT_MODIFIED_COLUMN);

			// Only null-row, duplicate-row and orphaned-row scans accept an action whitelist.
			actionWhiteListSupportedSet.add(COLUMN_NULL_ROWS_IN_DB);
			actionWhiteListSupportedSet.add(FIND_DUPLICATE_ROWS);
			actionWhiteListSupportedSet.add(FIND_ORPHANED_ROWS);
		}
		
		private SubTaskType(int subTaskTypeID) {
			this.subTaskTypeID = subTaskTypeID;
		}
		
		protected int getSubTaskTypeID() {
			return this.subTaskTypeID;
		}
		
		/**
		 * Returns null for an ID with no constant, such as 5, because the map is a plain HashMap
		 * lookup.
		 */
		protected static SubTaskType getSubTaskType(int subTaskTypeID) {
			return lookup.get(subTaskTypeID);
		}

		protected static void populateIssueVSTypeMap() {
			List<SubTaskType> excessIssueList = new ArrayList<SubTaskType>();
			excessIssueList.add(COLUMN_EXCESS_IN_TD);
			excessIssueList.add(COLUMN_EXCESS_IN_DB);
			excessIssueList.add(FK_EXCESS_IN_TD);
			excessIssueList.add(FK_EXCESS_IN_DB);
			excessIssueList.add(UK_EXCESS_IN_TD);
			excessIssueList.add(UK_EXCESS_IN_DB);
			excessIssueList.add(PK_EXCESS_IN_TD);
			excessIssueList.add(PK_EXCESS_IN_DB);
			excessIssueList.add(INDEX_EXCESS_IN_TD);
			excessIssueList.add(INDEX_EXCESS_IN_DB);
			issueVSTypeMap.put("excessIssues", excessIssueList);

			List<SubTaskType> scanWithActionList = new ArrayList<SubTaskType>();
			scanWithActionList.add(FIND_TABLE_CORRUPTION);
			issueVSTypeMap.put("scanWithActionIssues", scanWithActionList);

		}

		/**
		 * Throws NullPointerException if populateIssueVSTypeMap has not run yet, because get
		 * returns null for the missing key.
		 */
		protected static boolean isExcessIssue(SubTaskType subTaskType){
			return issueVSTypeMap.get("excessIssues").contains(subTaskType);
		}

		/**
		 * Same precondition as isExcessIssue: before the map is filled, the lookup returns null
		 * and contains fails.
		 */
		protected static boolean isScanWithActionIssue(SubTaskType subTaskType){
			return issueVSTypeMap.get("scanWithActionIssues").contains(subTaskType);
		}
	}
	
	private SubTaskType subTaskType;
	private boolean isScan;
	private boolean isAction;
	private boolean isBlock;
	private Set<String> skipTables;
	private Set<String> actionSkipTables;
	private Set<String> actionWhiteListTables;
	
	/**
	 * A new sub-task scans by default, with action and block off and all three table sets null
	 * until set.
	 */
	protected DBASubTask(SubTaskType subTaskType) {
		this.isScan=true;
		this.isAction=false;
		this.isBlock=false;
		this.subTaskType=subTaskType;
	}
	
	protected SubTaskType getSubTaskType() {
		return this.subTaskType;
	}
		
	protected String getSubTaskName() {
		return this.subTaskType.toString();
	}
	
	protected int getSubTaskID() {
		return this.subTaskType.getSubTaskTypeID();
	}
	
	protected boolean isScan() {
		return this.isScan;
	}
	
	protected void setScan(boolean isScan) {
		this.isScan = isScan;
	}
	
	protected boolean isAction() {
		return this.isAction;
	}
	
	protected void setAction(boolean isAction) {
		this.isAction = isAction;
	}
	
	protected boolean isBlock() {
		return this.isBlock;
	}
	
	protected void setBlock(boolean isBlock) {
		this.isBlock = isBlock;
	}
	
	protected Set<String> getSkipTables() {
		return this.skipTables;
	}
	
	/**
	 * Enforces skipTablesSupportedSet. For example, a COLUMN_MISSING_IN_TD task throws here, while
	 * DATA_TYPE_MODIFIED_COLUMN stores the set as given.
	 */
	protected void setSkipTables(Set<String> skipTables) {
		if(SubTaskType.skipTablesSupportedSet.contains(this.subTaskType)) {
			this.skipTables = skipTables;
		} else {
			throw new RuntimeException("'skip.tables' is currently not supported for SubTaskType "+this.subTaskType.toString());
		}
	}
	
	@Deprecated
	protected Set<String> getActionSkipTables() {
		return this.actionSkipTables;
	}
	
	/**
	 * Unlike the other two setters, this one stores the set for any sub-task type without
	 * checking.
	 */
	@Deprecated
	protected void setActionSkipTables(Set<String> actionSkipTables) {
		this.actionSkipTables = actionSkipTables;
	}
	
	protected Set<String> getActionWhiteListTables() {
		return this.actionWhiteListTables;
	}
	
	/**
	 * Enforces actionWhiteListSupportedSet. FIND_DUPLICATE_ROWS accepts a whitelist, but
	 * FIND_TABLE_CORRUPTION throws.
	 */
	protected void setActionWhiteListTables(Set<String> actionWhiteListTables) {
		if(SubTaskType.actionWhiteListSupportedSet.contains(this.subTaskType)) {
			this.actionWhiteListTables = actionWhiteListTables;
		} else {
			throw new RuntimeException("ActionWhiteList is currently not supported for SubTaskType "+this.subTaskType.toString());
		}
	}
	
	@Override
	public String toString() {
		// Each null set prints as a count of '' and a list of [], so an unset set can be told
		// apart from an empty one, which prints count 0.
		return "\n\t{ "
				+ "subTaskTypeID = "+ this.subTaskType.getSubTaskTypeID()
				+ " | "	+ "subTaskType = "+ this.subTaskType
				+ " | "	+ "isScan = "+ this.isScan
				+ " | "	+ "isAction = "+ this.isAction
				+ " | "	+ "isBlock = "+ this.isBlock
				+ " | "	+ "skipTablesCount = "+ ( (this.skipTables == null) ? "''" : this.skipTables.size())
				+ " | "	+ "skipTables = "+ ( (this.skipTables == null) ? "[]" : this.skipTables)
				+ " | "	+ "actionSkipTablesCount = "+ ( (this.actionSkipTables == null) ? "''" : this.actionSkipTables.size())
				+ " | "	+ "actionSkipTables = "+ ( (this.actionSkipTables == null) ? "[]" : this.actionSkipTables)
				+ " | "	+ "actionWhiteListTablesCount = "+ ( (this.actionWhiteListTables == null) ? "''" : this.actionWhiteListTables.size())
				+ " | "	+ "actionWhiteListTables = "+ ( (this.actionWhiteListTables == null) ? "[]" : this.actionWhiteListTables)
				+ " }";
	}
	
}
