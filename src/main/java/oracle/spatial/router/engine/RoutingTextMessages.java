/*
 * Holds the fixed English phrases of driving directions. Each phrase is a String array indexed by
 * language, and only index 0 is filled. Any other index therefore throws
 * ArrayIndexOutOfBoundsException. The compass names, turn phrases, road-name abbreviations and
 * instruction words are all looked up the same way, by constant and language index.
 */
package oracle.spatial.router.engine;

/**
 * The texts of driving directions, indexed by language (0 = English).
 * Other languages are produced from the English texts by RouteTranslator.
 */
public class RoutingTextMessages {
  // compass directions
  public static final String[] EAST = {"East"};
  public static final String[] NORTHEAST = {"Northeast"};
  public static final String[] NORTH = {"North"};
  public static final String[] NORTHWEST = {"Northwest"};
  public static final String[] WEST = {"West"};
  public static final String[] SOUTHWEST = {"Southwest"};
  public static final String[] SOUTH = {"South"};
  public static final String[] SOUTHEAST = {"Southeast"};

  // turns
  public static final String[] STAY_STRAIGHT = {"Stay STRAIGHT to go onto"};
  /**
   * Every turn phrase, like STAY_STRAIGHT and MAKE_U_TURN, ends with "onto", so the text is
   * complete only when a road name follows it.
   */
  public static final String[] TURN_SLT_LEFT = {"Turn SLIGHT LEFT onto"};
  public static final String[] TURN_LEFT = {"Turn LEFT onto"};
  public static final String[] TURN_SHP_LEFT = {"Turn SHARP LEFT onto"};
  public static final String[] TURN_SLT_RIGHT = {"Turn SLIGHT RIGHT onto"};
  public static final String[] TURN_RIGHT = {"Turn RIGHT onto"};
  public static final String[] TURN_SHP_RIGHT = {"Turn SHARP RIGHT onto"};
  public static final String[] MAKE_U_TURN = {"Make a U-TURN onto"};

  // direction prefixes and suffixes of road names
  public static final String[] N = {"N"};
  public static final String[] S = {"S"};
  public static final String[] E = {"E"};
  public static final String[] W = {"W"};

  // instructions
  public static final String[] TOWARD = {"toward"};
  /**
   * START_OUT, MERGE_ONTO, STAY_ON, GO_ONTO and CONTINUE_ON likewise end in a preposition that a
   * road name completes.
   */
  public static final String[] START_OUT = {"Start out on"};
  public static final String[] RAMP = {"RAMP"};
  public static final String[] MERGE_ONTO = {"Merge onto"};
  public static final String[] STAY_ON = {"Stay on"};
  public static final String[] GO_ONTO = {"Go onto"};
  public static final String[] BECOMES = {"becomes"};
  public static final String[] GOING = {"Going"};
  public static final String[] TAKE = {"Take"};
  public static final String[] EXIT = {"EXIT"};
  public static final String[] CONTINUE_ON = {"Continue on"};
  /**
   * This is the text that stands where a road name would otherwise appear.
   */
  public static final String[] UNKNOWN_ROAD = {"unknown road"};
}
