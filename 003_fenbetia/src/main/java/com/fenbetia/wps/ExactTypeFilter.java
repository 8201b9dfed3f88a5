package com.fenbetia.wps;

class ExactTypeFilter extends FilterBase {

    /**
     * The builder this filter belongs to
     */
    final FilterBuilder builder;

    /**
     * constructor for filter
     *
     * @param builder the owning builder
     * @param type    the network whose type is matched
     */
    ExactTypeFilter(FilterBuilder builder, NetworkIdentifier type) {
        super(builder, type);
        this.builder = builder;
    }

    /**
     * Evaluates the filter against a ScanRecord
     *
     * @param record
     * @return <code>true</code> if the ScanRecord's network type
     * is the same as this filter's, <code>false</code> otherwise
     */
    public boolean eval(ScanRecord record) {
        return (identifier.getType() == record.identifier.getType());
    }
}
