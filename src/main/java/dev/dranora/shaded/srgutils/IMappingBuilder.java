package dev.dranora.shaded.srgutils;

/**
 * Fluent builder for an in-memory {@link INamedMappingFile}.
 */
public interface IMappingBuilder {
    /**
     * Create a fresh, empty builder for a mapping with the supplied
     * column labels. When no labels are given, {@code "left"} and
     * {@code "right"} are used.
     */
    static IMappingBuilder create(String... names) {
        // A null array and an empty array are treated the same and get the two default labels.
        return new NamedMappingFile(names == null || names.length == 0
                ? new String[] { "left", "right" }
                : names);
    }

    IPackage addPackage(String... names);
    IClass addClass(String... names);

    /** Finishes building and returns the mapping file. */
    INamedMappingFile build();

    /**
     * Each nested builder's build() returns its parent, so calls chain upward: parameter to method
     * to class to the root builder.
     */
    interface IPackage {
        IPackage meta(String key, String value);
        IMappingBuilder build();
    }

    interface IClass {
        IField field(String... names);
        IMethod method(String descriptor, String... names);
        IClass meta(String key, String value);
        IMappingBuilder build();
    }

    interface IField {
        IField descriptor(String descriptor);
        IField meta(String key, String value);
        IClass build();
    }

    interface IMethod {
        IParameter parameter(int index, String... names);
        IMethod meta(String key, String value);
        IClass build();
    }

    interface IParameter {
        IParameter meta(String key, String value);
        IMethod build();
    }
}
