/*
 * Declares an empty class with no fields or methods.
 */
package com.wellaria.agendaku.API;

public class RegisterJsonAPI {
}
