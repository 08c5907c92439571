package fr.fendaro.togezer.features.ai
