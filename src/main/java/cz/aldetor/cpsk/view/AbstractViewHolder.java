package cz.aldetor.cpsk.view;

/**
 * Abstract base with no members.
 */
public abstract class AbstractViewHolder {
}
