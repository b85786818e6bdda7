/*
 * Loads primary.fxml with the shared resource bundle and adds primary.css; after an IOException it
 * prints the error and returns an empty View instead.
 */
package com.jalderel.animation.views;

import i18n.BundleLoader;

import com.gluonhq.charm.glisten.mvc.View;

import java.io.IOException;

import javafx.fxml.FXMLLoader;

public class PrimaryView {

	public PrimaryView() {

	}

	public View getView() {

		try {
			View view = FXMLLoader.load(PrimaryView.class.getResource("primary.fxml"), BundleLoader.getBundle());
			view.getStylesheets().add(getClass().getResource("primary.css").toExternalForm());
			return view;
		} catch (IOException ex) {
			System.out.println("IOException: " + ex);
		}

		return new View();
	}
}
