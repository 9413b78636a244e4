/*
 * Non-instantiable holder of the string keys GLAD_RASA_ACTION, GLAD_RASA_DATA, GLAD_RASA_RESULT,
 * GLAD_RASA_ERROR and OPENED_FROM_GLAD, each equal to its own name.
 */
package abs.ra.external.glad;

public class GladAction {

    private GladAction() {
    }

    public static final String GLAD_RASA_ACTION = "GLAD_RASA_ACTION";
    public static final String GLAD_RASA_DATA = "GLAD_RASA_DATA";
    public static final String GLAD_RASA_RESULT = "GLAD_RASA_RESULT";
    public static final String GLAD_RASA_ERROR = "GLAD_RASA_ERROR";

    public static final String OPENED_FROM_GLAD = "OPENED_FROM_GLAD";
}
