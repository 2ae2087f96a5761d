package cn.com.cyrotor.cls.system;

import javax.microedition.midlet.MIDlet;

import unnamed.Display;
import unnamed.IntroScreen;
import unnamed.LoadingScreen;
import unnamed.SmsFeeSender;

public final class Startup extends MIDlet
{
  private	Display engine = Display.create( this, 240, 320, -6, -7 );

  public Startup()
  {
    engine.setMode(-1);
    engine.setFullScreen(true);
    // Any setup failure goes to reportError rather than out of the constructor, so a screen is
    // still chosen and shown below.
    try
    {
      GameData.initialize();
      GameData.loadResources();
      new SmsFeeSender();
    } catch (Throwable e) {
      engine.reportError(e, "Startup()", 1);
    }
    // When the error level is not 1, the chain runs loading screen, then sound menu, then intro, then
    // main screen.
    if (engine.getErrorLevel() == 1)
      engine.setScreen(new MainScreen());
    else
      engine.setScreen(new LoadingScreen(new String[] { "/logo/logo.png" }, new SoundMenu(new IntroScreen(new MainScreen()))));
    engine.show();
    engine.resume();
  }

  protected final void startApp() {
    engine.resume();
  }

  protected final void pauseApp() {
    engine.pause();
  }

  protected final void destroyApp(boolean unconditional) {
    engine.destroy();
  }
}
