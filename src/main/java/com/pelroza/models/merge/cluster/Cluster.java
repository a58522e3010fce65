/*
 * Holds one group of ids in memory: a representative uid, member uids, and member phone and email
 * ids. Each set is a TreeSet, so adding the same id twice keeps one copy and iteration runs in
 * ascending order. The getters return the live sets, so changing a returned set changes the
 * cluster.
 */
package com.pelroza.models.merge.cluster;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

public   class Cluster implements Serializable {
	
	private long representativeUid;
	private Set<Long> membersUid = new TreeSet<Long>();
	private Set<Long> membersPhoneId = new TreeSet<Long>();
	private Set<Long> membersEmailId = new TreeSet<Long>();

	public long getRepresentativeUid() {
		return representativeUid;
	}

	public void setRepresentativeUid(long representativeUid) {
		// Also adds the uid to membersUid, so the representative counts as a member unless the set
		// is later replaced with setMembersUid.
		this.representativeUid = representativeUid;
		membersUid.add(representativeUid);
	}

	public Set<Long> getMembersUid() {
		return membersUid;
	}

	public void setMembersUid(Set<Long> membersUid) {
		// Replaces the set by reference, and later insertAsMember calls write into the caller's
		// set; passing null makes those calls throw.
		this.membersUid = membersUid;
	}
	
	public void insertAsMember(long memberUid){
		membersUid.add(memberUid);
	}

	public Set<Long> getMembersPhoneId() {
		return membersPhoneId;
	}

	public void setMembersPhoneId(Set<Long> membersPhoneId) {
		this.membersPhoneId = membersPhoneId;
	}

	public Set<Long> getMembersEmailId() {
		return membersEmailId;
	}

	public void setMembersEmailId(Set<Long> membersEmailId) {
		this.membersEmailId = membersEmailId;
	}
	
	public void insertMemberEmail(long emailid){
		membersEmailId.add(emailid);
	}
	
	public void insertMemberPhone(long phoneid){
		membersPhoneId.add(phoneid);
	}
	
}
