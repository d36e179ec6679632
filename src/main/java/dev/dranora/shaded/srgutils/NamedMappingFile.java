/*
 * An in-memory mapping store in which one object is both the builder and the file it builds. The
 * column labels are fixed when the object is made. Each package, class, field, method and
 * parameter holds a names array that lines up by position with those columns, plus its own meta
 * map. Classes collect fields and methods in lists, kept in the order they were added, and methods
 * collect parameters the same way. Each child's build() returns its parent, and the top-level
 * build() returns this same live instance, so anything added after building shows up in the built
 * file.
 */
package dev.dranora.shaded.srgutils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory mapping file: the builder and the file it builds are the same object, so
 * {@link #build()} hands back this instance.
 */
final class NamedMappingFile implements IMappingBuilder, INamedMappingFile {

    /**
     * Arrays.asList wraps the caller's array without copying it, and the position of each label
     * here is the index that getName reads from every node's names array.
     */
    private final List<String> columns;
    private final List<Pkg> packages = new ArrayList<>();
    /**
     * Classes are kept in the order addClass was called, and the same name may appear twice
     * because nothing here merges entries.
     */
    private final List<Cls> classes = new ArrayList<>();

    NamedMappingFile(String[] columns) {
        this.columns = Arrays.asList(columns);
    }

    @Override
    public IPackage addPackage(String... names) {
        Pkg pkg = new Pkg(names);
        packages.add(pkg);
        return pkg;
    }

    @Override
    public IMappingBuilder.IClass addClass(String... names) {
        Cls cls = new Cls(names);
        classes.add(cls);
        return cls;
    }

    @Override
    public INamedMappingFile build() {
        // No snapshot is taken, so later addClass calls on the builder also change the file
        // returned here.
        return this;
    }

    @Override
    public List<Cls> getClasses() {
        // Returns the live internal list, not a copy.
        return classes;
    }

    /** Names per column and meta, which every level of the file carries. */
    private class Node implements INode {
        /**
         * The array is kept as passed in, and it may be shorter than the column list.
         */
        final String[] names;
        final Map<String, String> meta = new HashMap<>();

        Node(String[] names) {
            this.names = names;
        }

        @Override
        public String getName(String column) {
            // Columns "obf srg id" with names {"a", "f_100_", "100"} give getName("srg") = index 1
            // = "f_100_". An unknown label such as "mojang" gives -1, which returns null. A class
            // given only {"a", "net/minecraft/Util"} asked for "id" gets index 2, which is not
            // below length 2, so it also returns null.
            int i = columns.indexOf(column);
            return i >= 0 && i < names.length ? names[i] : null;
        }
    }

    private final class Pkg extends Node implements IPackage {
        Pkg(String[] names) {
            super(names);
        }

        @Override
        public IPackage meta(String key, String value) {
            meta.put(key, value);
            return this;
        }

        @Override
        public IMappingBuilder build() {
            // Returns the file itself, so chained calls carry on at the top level.
            return NamedMappingFile.this;
        }
    }

    private final class Cls extends Node implements IMappingBuilder.IClass, INamedMappingFile.IClass {
        final List<Fld> fields = new ArrayList<>();
        final List<Mtd> methods = new ArrayList<>();

        Cls(String[] names) {
            super(names);
        }

        @Override
        public IField field(String... names) {
            // Each call adds a new field, even when its names repeat an earlier one.
            Fld field = new Fld(this, names);
            fields.add(field);
            return field;
        }

        @Override
        public IMappingBuilder.IMethod method(String descriptor, String... names) {
            // The descriptor is stored apart from the names array, so it never counts as a column.
            Mtd method = new Mtd(this, descriptor, names);
            methods.add(method);
            return method;
        }

        @Override
        public IMappingBuilder.IClass meta(String key, String value) {
            meta.put(key, value);
            return this;
        }

        @Override
        public IMappingBuilder build() {
            return NamedMappingFile.this;
        }

        @Override
        public List<Fld> getFields() {
            return fields;
        }

        @Override
        public List<Mtd> getMethods() {
            return methods;
        }
    }

    private final class Fld extends Node implements IField {
        final Cls owner;
        /**
         * Stays null unless descriptor(...) is called. The TSRG and ProGuard readers in
         * MappingComposer only use field(names).
         */
        String descriptor;

        Fld(Cls owner, String[] names) {
            super(names);
            this.owner = owner;
        }

        @Override
        public IField descriptor(String descriptor) {
            this.descriptor = descriptor;
            return this;
        }

        @Override
        public IField meta(String key, String value) {
            meta.put(key, value);
            return this;
        }

        @Override
        public IMappingBuilder.IClass build() {
            // Returns the owning class so that chained calls go on adding members to it.
            return owner;
        }
    }

    private final class Mtd extends Node implements IMappingBuilder.IMethod, INamedMappingFile.IMethod {
        final Cls owner;
        final String descriptor;
        final List<Param> parameters = new ArrayList<>();

        Mtd(Cls owner, String descriptor, String[] names) {
            super(names);
            this.owner = owner;
            this.descriptor = descriptor;
        }

        @Override
        public IParameter parameter(int index, String... names) {
            // The index is stored as given and is not checked against the descriptor or against
            // earlier parameters.
            Param parameter = new Param(this, index, names);
            parameters.add(parameter);
            return parameter;
        }

        @Override
        public IMappingBuilder.IMethod meta(String key, String value) {
            meta.put(key, value);
            return this;
        }

        @Override
        public IMappingBuilder.IClass build() {
            return owner;
        }

        @Override
        public String getDescriptor() {
            return descriptor;
        }
    }

    private final class Param extends Node implements IParameter {
        final Mtd owner;
        final int index;

        Param(Mtd owner, int index, String[] names) {
            super(names);
            this.owner = owner;
            this.index = index;
        }

        @Override
        public IParameter meta(String key, String value) {
            meta.put(key, value);
            return this;
        }

        @Override
        public IMappingBuilder.IMethod build() {
            // Returns the owning method, one level up, in the same way that each member's build()
            // returns its class.
            return owner;
        }
    }
}
