/*
 * Holds one transfer to-do for a requirement and the labels the task table shows for it. It keeps
 * the action to take, the qualified ids of the old and new documents, the UUID of the stored to-do
 * item and a CHECK or COMPLETED status.
 */
package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.nodetypes.Requirement;

import java.util.UUID;

public class Task {

    private Requirement          req;
    private Action               action;
    private String               oldDocQID;  // old document qid
    private String               newDocQID;  // new document qid
    private UUID                 toDoItemUUID;    // uuid in db
    private Status               status;         // completed - транслировано

    public UUID  getToDoItemUUID() {
        return toDoItemUUID;
    }

    public String getNewDocQID()
    {
        return newDocQID;
    }

    public void setNewDocQID(String newDocQID)
    {
        this.newDocQID = newDocQID;
    }

    public String getDescription()
    {
        // Reads the requirement's name or id at each call, so it reflects the requirement's
        // current state.
        return req.getNameOrId();
    }

    public String getOldDocQID()
    {
        return oldDocQID;
    }

    public void setOldDocQID(String oldDocQID)
    {
        this.oldDocQID = oldDocQID;
    }

    public Task(Requirement req, Action action, String oldDocQID, String newDocQID, UUID toDoItemId) {
        this.req = req;
        this.action = action;
        this.newDocQID = newDocQID;
        this.oldDocQID = oldDocQID;
        this.toDoItemUUID = toDoItemId;
        // A task starts as CHECK unless the six-argument constructor supplies another status.
        this.status = Status.CHECK;
    }

    public Task(Requirement req, Action action, String oldDocQID, String newDocQID, UUID toDoItemId, Status status) {
        this (req, action, oldDocQID, newDocQID, toDoItemId);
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

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isCompleted() {
        if (status == Status.COMPLETED)
            return true;
        else
            return false;
    }

    /**
     * Returns an empty string for an action with no case here; each of the three current actions
     * has one.
     */
    public String getActionDescription() {
        String result = "";
        switch (action) {
            case VERIFY:
                result = "Verify";
                break;
            case ADD_LOCATIONS:
                result = "Add Locations";
                break;
            case FIND_LOCATIONS:
                result = "Find Locations";
                break;
        }
        return result;
    }

    public enum Action {
        VERIFY, ADD_LOCATIONS, FIND_LOCATIONS;

        /**
         * Compares declaration positions across two different enums, so the result holds only
         * while both keep matching orders; it is true when this action is declared later than the
         * given status.
         */
        public boolean isBetterThan(Requirement.TransferStatus other) {
            if (this.ordinal() > other.ordinal())
                return true;
            else
                return false;
        }
    }

    public enum Status {CHECK, COMPLETED}
}
