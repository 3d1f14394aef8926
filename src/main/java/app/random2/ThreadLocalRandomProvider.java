package app.random2;

import app.random.RandomProvider;

import j2.m_2;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends RandomProvider {
  @Override
  public Random getRandom() {
    var random = ThreadLocalRandom.current();
    m_2.d(random, "current(...)");
    return random;
  }
}
