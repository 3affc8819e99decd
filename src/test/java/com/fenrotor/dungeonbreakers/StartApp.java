package com.fenrotor.dungeonbreakers;

import com.fenrotor.AppStart;

/** The start of the app com.fenrotor.dungeonbreakers: see README. */
public class StartApp extends AppStart {
}
