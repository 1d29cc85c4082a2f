package cz.aldetor.cpsk.esws;

import cz.aldetor.cpsk.lib.task.Task2;

/**
 * The context of every request to the e-shop service: a Task2 that also gives the app version
 * and country that go into the user description sent with each request.
 */
public interface EswsRequestContext extends Task2, EswsBase.EswsContext {
}
