/*
 * Holds one task's state (completion, due date, priority, description, encrypted note, assigned
 * people, and linked task and bill resources) behind plain accessors. compareTo sorts tasks by due
 * date, then priority, then description, placing tasks that lack a key after those that have it.
 * getEmailText builds a plain-text email body from the bill description and whichever fields are
 * set. The assigned-people list starts as null, so setAssignedPeople must be called before
 * addAssignedPerson or removeAssignedPerson.
 */
package util;

import java.util.ArrayList;
import java.util.Date;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

public class Task implements Comparable {

	private boolean isCompleted;
	private Date dueDate;
	private String priority;
	private String description;
	private Date completionDate;
	private String note;
	private Resource taskResource;
	
	/**
	 * Stores the list passed to setAssignedPeople as is, so add and remove calls change the
	 * caller's list too.
	 */
	private ArrayList<Account> assignedPeople;
	private Resource billResource;
	
	/**
	 * Starts empty rather than null, so getEmailText adds no bill header until a description is
	 * set.
	 */
	private String billDesc = "";

	public boolean isCompleted() {
		return isCompleted;
	}

	public void setCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}

	@Override
	public String toString() {
		return "Task [isCompleted=" + isCompleted + ", dueDate=" + dueDate + ", priority=" + priority + ", description=" + description + ", completionDate="
				+ completionDate + ", note=" + note + ", taskResource=" + taskResource + ", assignedPeople=" + assignedPeople + ", billResource=" + billResource
				+ "]";
	}

	public Resource getTaskResource() {
		return taskResource;
	}

	public void setTaskResource(Resource taskResource) {
		this.taskResource = taskResource;
	}

	// Orders by due date, then priority, then description
	@Override
	public int compareTo(Object obj) {
		if(obj instanceof Task){
			Task otherTask = (Task)obj;
			// A task missing a key sorts after one that has it. Equal keys fall through to the
			// next key.
			if(dueDate != null && otherTask.dueDate != null){
				int c = dueDate.compareTo(otherTask.dueDate);
				if(c != 0)
					return c;
			} else if(dueDate != otherTask.dueDate)
				return dueDate == null ? 1 : -1;
			// Priority is compared as text, so the order is alphabetical: "High" sorts before
			// "Low".
			if(priority != null && otherTask.priority != null){
				int c = priority.compareTo(otherTask.priority);
				if(c != 0)
					return c;
			} else if(priority != otherTask.priority)
				return priority == null ? 1 : -1;
			// Reached when due date and priority tie. Throws
			// NullPointerException if this task has no description.
			return description.compareTo(otherTask.description);
		}
		// For a non-Task argument, the result is the difference of the two hash codes.
		return hashCode() - obj.hashCode();
	}

	public ArrayList<Account> getAssignedPeople() {
		return assignedPeople;
	}

	public void setAssignedPeople(ArrayList<Account> assignedPeople) {
		this.assignedPeople = assignedPeople;
	}

	public Resource getBillResource() {
		return billResource;
	}

	public void setBillResource(Resource billResource) {
		this.billResource = billResource;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getBillDesc() {
		return billDesc;
	}

	public void setBillDesc(String billDesc) {
		this.billDesc = billDesc;
	}

	/**
	 * Each field gets its own line, and null or empty fields are left out. The people line is last
	 * and has no trailing newline.
	 */
	public String getEmailText() {
		String text = "";
		if(billDesc != null && billDesc.length() > 0)
			text += billDesc + "\n\n";
		// Completion status appears only while Driver.testMode is set.
		if(Driver.testMode)
			text += "Completed: " + isCompleted() + "\n";
		text += "Description: " + description + "\n";
		if(dueDate != null)
			text += "Due Date: " + NHOntologyClientInterface.getDateTextWithWeekday(dueDate) + "\n";
		if(priority != null && priority.length() > 0)
			text += "Priority: " + priority + "\n";
		// The note is stored encrypted
		if(note != null && AES.decrypt(note).length() > 0)
			text += "Note: " + AES.decrypt(note) + "\n";
		// Full names are collected in list order and joined by makeListIntoString.
		if(assignedPeople != null && assignedPeople.size() > 0){
			ArrayList<String> names = new ArrayList<String>();
			for(Account acct:assignedPeople)
				names.add(acct.getFullName());
			text += "People: " + NHOntologyClientInterface.makeListIntoString(names);
		}
		return text;
	}

	/**
	 * Throws NullPointerException if setAssignedPeople has not supplied a list.
	 */
	public void addAssignedPerson(Account acct) {
		assignedPeople.add(acct);
	}

	/**
	 * Removes the first element equal to acct and does nothing if none matches.
	 */
	public void removeAssignedPerson(Account acct) {
		assignedPeople.remove(acct);
	}

}
