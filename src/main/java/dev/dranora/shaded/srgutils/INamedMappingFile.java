package dev.dranora.shaded.srgutils;

import java.util.Collection;

/**
 * A mapping file built by {@link IMappingBuilder}, read back by column label.
 */
public interface INamedMappingFile {

    /**
     * The classes in the order they were added.
     */
    Collection<? extends IClass> getClasses();

    /** A class, field or method, with one name per column. */
    interface INode {
        /** The name in the column with this label, or {@code null} when the entry has no such column. */
        String getName(String column);
    }

    interface IClass extends INode {
        Collection<? extends INode> getFields();
        Collection<? extends IMethod> getMethods();
    }

    /**
     * Only methods carry a descriptor here, so fields can be matched by name alone.
     */
    interface IMethod extends INode {
        /** The descriptor as it was given, in the names of the column it was written in. */
        String getDescriptor();
    }
}
