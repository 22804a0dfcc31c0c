package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.nodetypes.Requirement;

import java.util.UUID;

/**
 * Класс элементарной задачи
 * Для ПО Requality Eclipse
 */
@SuppressWarnings("javadoc")
public class Task {

    private Requirement req;
    private Action action;
    private String oldDocQID;
    private String newDocQID;
    private UUID toDoItemUUID;
	private Status status;
    
    public UUID getToDoItemUUID() {
		return toDoItemUUID;
	}
    
	public String getNewDocQID() {
		return newDocQID;
	}

	public void setNewDocQID(String newDocQID) {
		this.newDocQID = newDocQID;
	}

	/**
	 * Delegates to the requirement, so req must be non-null here.
	 */
	public String getDescription() {
    	return req.getNameOrId();
    }
    
	public String getOldDocQID() {
		return oldDocQID;
	}

	public void setOldDocQID(String oldDocQID) {
		this.oldDocQID = oldDocQID;
	}

	public Task(Requirement req, Action action, String oldDocQID, 
    				String newDocQID, UUID toDoItemId) {
        this.req = req;
        this.action = action;
        this.newDocQID = newDocQID;
        this.oldDocQID = oldDocQID;
        this.toDoItemUUID = toDoItemId;
        this.status = Status.CHECK;
    }
    
    public Task(Requirement req, Action action, String oldDocQID, 
    				String newDocQID, UUID toDoItemId, Status status) {
    	// Runs the five-argument constructor first, which sets CHECK, and then overwrites the
    	// status.
    	this(req, action, oldDocQID, newDocQID, toDoItemId);
    	this.status = status;
    }
    
    public Action getAction() {
        return action;
    }
    
    public void setAction(Action action) {
        this.action = action;
    }
    
    public Requirement getReq() {
        return req;
    }

    public enum Action {
        VERIFY,
        ADD_LOCATIONS,
        FIND_LOCATIONS;
        
        /**
         * Compares declaration positions across two different enums. VERIFY is 0, ADD_LOCATIONS is
         * 1 and FIND_LOCATIONS is 2, so FIND_LOCATIONS beats any TransferStatus whose ordinal is 0
         * or 1. Reordering either enum changes the result.
         */
        public boolean isBetterThan(Requirement.TransferStatus other) {
            return ordinal() > other.ordinal();
        }
    }

    public enum Status {
        CHECK, COMPLETED;
    }
    
	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
    
    /**
     * 
     * @return true, если задача помечена статусом Status.COMPLETED
     */
    public boolean isCompleted() {
    	return status == Status.COMPLETED;
    }
    
    public String getActionDescription() {
        // Stays empty only if no case matches; action must be non-null, because a switch on null
        // throws.
        String result = "";
        switch (action) {
        	case ADD_LOCATIONS:
        		result = "Add Locations";
            	break;
            case FIND_LOCATIONS:
            	result = "Find Locations";
            	break;
            case VERIFY:
            	result = "Verify";
            	break;
        }
        return result;
    }

}
