package app.container;

import w5.l_2;

public interface ClassVersionsProvider {
    /**
     * Returns an l_2 built for the given int argument.
     */
    l_2 createClassVersionsMap(int i);
}
