// Stand-in for the Kiip SDK's Poptart (a reward to show); the stand-in rewards service gives none.
package me.kiip.sdk;

public class Poptart {
}
