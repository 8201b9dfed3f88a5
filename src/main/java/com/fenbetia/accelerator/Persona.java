/*
 * Holds demographic and behavior attribute lists, created only through Builder because the
 * constructor is private. Each Builder setter copies the given collection into an unmodifiable
 * list and returns the builder for chaining; lists never set stay empty and the source defaults to
 * UNKNOWN. build passes the builder's current values to the constructor, and isEmpty tells callers
 * that no attribute list was filled.
 */
package com.fenbetia.accelerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Provides demographic attributes as provided by an external data provider.
 */
public class Persona {

    /**
     * Taken as-is from the Builder, where each list is either an unmodifiable copy or an empty
     * list, so these public lists cannot be changed through the Persona.
     */
    public final List<Demographic> age;
    public final List<Demographic> income;
    public final List<Demographic> education;
    public final List<Demographic> gender;
    public final List<Demographic> ethnicity;
    public final List<Behavior> behaviors;
    /* package */ Source source;
    /* package */ String adId;

    private Persona(Builder builder) {
        this.age = builder._age;
        this.income = builder._income;
        this.education = builder._education;
        this.gender = builder._gender;
        this.ethnicity = builder._ethnicity;
        this.behaviors = builder._behaviors;
        this.source = builder._source;
        this.adId = builder._adId;
    }

    @Override
    public String toString() {
        return "age:" + age + " income:" + income + " education:" + education + " gender:" + gender
                + " ethnicity:" + ethnicity + " behaviors:" + behaviors;
    }

    /**
     * Where the attributes came from; Builder defaults it to UNKNOWN.
     */
    enum Source {
        UNKNOWN,
        USER,
        LOCATION,
        IP,
    }

    static final class Builder {
        private List<Demographic> _age = Collections.emptyList();
        private List<Demographic> _income = Collections.emptyList();
        private List<Demographic> _education = Collections.emptyList();
        private List<Demographic> _gender = Collections.emptyList();
        private List<Demographic> _ethnicity = Collections.emptyList();
        private List<Behavior> _behaviors = Collections.emptyList();
        private Source _source = Source.UNKNOWN;
        /**
         * No default; stays null unless adId is called.
         */
        private String _adId;

        Builder age(Collection<Demographic> demographics) {
            // Copying before wrapping means later changes to the caller's collection do not reach
            // the Persona; a null collection makes the ArrayList constructor throw
            // NullPointerException.
            this._age = Collections.unmodifiableList(
                    new ArrayList<Demographic>(demographics));
            return this;
        }

        Builder income(Collection<Demographic> demographics) {
            this._income = Collections.unmodifiableList(
                    new ArrayList<Demographic>(demographics));
            return this;
        }

        Builder education(Collection<Demographic> demographics) {
            this._education = Collections.unmodifiableList(
                    new ArrayList<Demographic>(demographics));
            return this;
        }

        Builder gender(Collection<Demographic> demographics) {
            this._gender = Collections.unmodifiableList(
                    new ArrayList<Demographic>(demographics));
            return this;
        }

        Builder ethnicity(Collection<Demographic> demographics) {
            this._ethnicity = Collections.unmodifiableList(
                    new ArrayList<Demographic>(demographics));
            return this;
        }

        Builder behaviors(Collection<Behavior> behaviors) {
            this._behaviors = Collections.unmodifiableList(
                    new ArrayList<Behavior>(behaviors));
            return this;
        }

        Builder source(Source source) {
            this._source = source;
            return this;
        }

        Builder adId(String adId) {
            this._adId = adId;
            return this;
        }

        /**
         * The builder stays usable after build, and Personas built from it share the same list
         * instances, which cannot be modified.
         */
        Persona build() {
            return new Persona(this);
        }

        /**
         * Considers only the six attribute lists; source and adId do not count, so a builder with
         * only an adId set is still empty.
         */
        boolean isEmpty() {
            return (_age.isEmpty() &&
                    _income.isEmpty() &&
                    _education.isEmpty() &&
                    _gender.isEmpty() &&
                    _ethnicity.isEmpty() &&
                    _behaviors.isEmpty());
        }
    }
}
