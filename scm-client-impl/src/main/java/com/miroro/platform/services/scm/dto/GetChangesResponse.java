package com.miroro.platform.services.scm.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The response wrapper carrying the changes the server reports to polling clients.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetChangesResponse extends ResponseBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Change> changes;

    public List<Change> getChanges() {
        return changes;
    }

    public void setChanges(List<Change> changes) {
        this.changes = changes;
    }

    /**
     * @return the number of changes
     */
    public int getSize() {
        return changes == null ? 0 : changes.size();
    }
}
