public final class ObjectFactory
{
  public static final CommandRegistry createQueue()
  {
    return new CommandRegistry();
  }

  public static final MidiPlayer createMidiPlayer()
  {
    return new MidiPlayer();
  }

  public static final HighScores createMenu()
  {
    return new HighScores();
  }
}
