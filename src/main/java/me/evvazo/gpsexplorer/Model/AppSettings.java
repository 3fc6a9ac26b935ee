package me.evvazo.gpsexplorer.Model;

public class AppSettings {
}
