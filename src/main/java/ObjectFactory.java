/**
 * Static constructors for the command registry, MIDI player and high-score objects.
 */
public final class ObjectFactory
{
  public static final CommandRegistry createCommandRegistry()
  {
    return new CommandRegistry();
  }

  public static final MidiPlayer createMidiPlayer()
  {
    return new MidiPlayer();
  }

  public static final HighScores createHighScores()
  {
    return new HighScores();
  }
}
