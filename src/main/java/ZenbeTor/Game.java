package ZenbeTor;

/**
 * Entry class of the game; all of its behavior comes from GameBase.
 */
public class Game extends GameBase
{

}
