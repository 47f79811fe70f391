/*
 * Stand-in for the ERP platform's operation validator. The host hands it the bills being saved,
 * asks preparePropertys() which fields to load, calls validate() and reads back the messages that
 * addErrorMessage collected.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<String> errorMessages = new ArrayList<>();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** The fields to load into the bills; a validator adds the ones that it reads. */
    public Set<String> preparePropertys() {
        return new HashSet<>(16);
    }

    public abstract void validate();

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorMessages.add(message);
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
