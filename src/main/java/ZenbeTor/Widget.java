package ZenbeTor;

/**
 * The type of DartMidlet's field widget. Nothing calls a member of it.
 */
class Widget {
}
