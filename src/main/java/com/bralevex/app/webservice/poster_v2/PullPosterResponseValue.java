/*
 * Poster pull response: a size value and the poster list.
 */
package com.bralevex.app.webservice.poster_v2;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class PullPosterResponseValue
{
	public int pSize;
	public List<Poster> pList;
}
