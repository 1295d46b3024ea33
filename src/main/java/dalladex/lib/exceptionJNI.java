/*
 * Holds no state; all three constructors ignore their arguments.
 */
package dalladex.lib;

public class exceptionJNI {
    public exceptionJNI(){}

    public exceptionJNI(String message){}

    public exceptionJNI(int number0){}
}
